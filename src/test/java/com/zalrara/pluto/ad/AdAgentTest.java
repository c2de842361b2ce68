/*
 * Drives AdAgent.loadAd the way the app does and checks rejection codes, source routing,
 * placement-id choice, per-oid caching and the default ad size. Each call reports into a Result.
 * start reads that Result at once, while load first idles the main Looper so that answers posted
 * there, such as the NativeAd stub's, have arrived. AdAgent and AdSettings hold static state, so
 * reset() clears it after every test.
 */
package com.zalrara.pluto.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.music.downloader.musicdownloader.service.PlayService;
import com.xinmei.adsdk.core.AdListeners;
import com.xinmei.adsdk.core.AdRequestSetting.AdRequest;
import com.xinmei.adsdk.core.SolarAd;
import com.zalrara.pluto.common.AdSettings;
import com.zalrara.pluto.common.AdSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * The ad layer as the app reaches it (PlayService.onCreate initialises AdAgent) and its rules.
 * AdController reads the real System.currentTimeMillis (idling the Looper does not move it), so a
 * second passing for an oid is made by back-dating its entry in AdController.lastRequestTimes.
 */
@RunWith(RobolectricTestRunner.class)
public class AdAgentTest {

    /** Records the answer of one load. */
    static class Result implements AdListeners.LoadCallback {
        SolarAd ad;
        String message;
        /**
         * Stays 0 until onFailure runs, so 0 means no failure has been reported yet.
         */
        int code;

        @Override
        public void onSuccess(SolarAd ad) {
            this.ad = ad;
        }

        @Override
        public void onFailure(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }

    @After
    public void reset() {
        AdAgent.appContext = null; // so that only PlayService can initialise it when it starts
        // These collections are static and outlive a test, so leftovers would change routing,
        // placement ids and caching in the next test.
        AdSettings.customAdSources.clear();
        AdSettings.remoteAdSources = null;
        AdSettings.placementIds.clear();
        AdSettings.cacheHours.clear();
        AdSettings.cacheSizes.clear();
        AdSettings.defaultPlacementId = "";
    }

    private static void init() {
        AdAgent.init(RuntimeEnvironment.getApplication());
    }

    private static AdRequest request(String oid, String source, String placementId) {
        AdRequest request = new AdRequest(oid, source);
        request.setPlacementId(placementId);
        return request;
    }

    private static void aSecondLater(String oid) {
        AdController.lastRequestTimes.put(oid, System.currentTimeMillis() - 1000);
    }

    /** Loads without idling: the answer is there only if it came synchronously. */
    private static Result start(AdRequest request) {
        Result result = new Result();
        AdAgent.loadAd(request, result);
        return result;
    }

    private static Result load(AdRequest request) {
        Result result = start(request);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void playServiceStartsTheAdLayerAndAFacebookAdLoads() {
        // Building the service runs its onCreate. That is the only thing here that initialises
        // AdAgent, because reset() nulled appContext.
        Robolectric.buildService(PlayService.class).create();
        Result result = load(request("native", "FB", "p"));

        assertNotNull(result.message, result.ad);
    }

    @Test
    public void rejectsBadRequests() {
        init();
        assertEquals(1010, start(null).code);
        assertEquals(1004, start(request("", "FB", "p")).code);
        // The first request for the oid twice gets no synchronous failure. The same oid again
        // before a second has passed gives 1024.
        assertEquals(0, start(new AdRequest("twice", "XM")).code);
        assertEquals(1024, start(new AdRequest("twice", "XM")).code);
        aSecondLater("twice");
        // Once past the repeat check, the XM load itself fails with 1013 when the Looper idles.
        assertEquals(1013, load(new AdRequest("twice", "XM")).code);
        AdAgent.appContext = null;
        assertEquals(1019, start(new AdRequest("uninit", "FB")).code);
    }

    @Test
    public void routesCustomThenRemoteThenRequestThenDefaultSources() {
        init();
        AdSettings.remoteAdSources = new HashMap<>();
        AdSettings.customAdSources.put("custom",
                Arrays.asList(new AdSource("AM", null), new AdSource("FB", "p")));
        AdSettings.remoteAdSources.put("custom", Collections.singletonList(new AdSource("XM", null)));
        AdSettings.remoteAdSources.put("remote", Collections.singletonList(new AdSource("FB", "p")));

        // The request names AM, yet an ad loads. So the custom list for this oid, which holds FB
        // with placement p, is used, and the remote XM entry is not.
        assertNotNull(load(new AdRequest("custom", "AM")).ad);
        assertNotNull(load(new AdRequest("remote", "AM")).ad);
        // No list names own, so the request's own source AM is tried and fails with an admob
        // message.
        Result own = load(new AdRequest("own", "AM"));
        assertEquals(1013, own.code);
        assertTrue(own.message, own.message.startsWith("admob"));
        // The unknown source none ends in a failure whose message starts with no ad server.
        Result byDefault = load(new AdRequest("default", "none"));
        assertEquals(1013, byDefault.code);
        assertTrue(byDefault.message, byDefault.message.startsWith("no ad server"));
    }

    @Test
    public void placementIdComesFromSettingsThenRequestThenDefault() {
        init();
        AdSettings.placementIds.put("settings", "");
        // An empty placement id in settings wins over the request's p, and the NativeAd stub fails
        // an empty id.
        assertEquals(1013, load(request("settings", "FB", "p")).code);
        AdSettings.defaultPlacementId = "";
        assertNotNull(load(request("request", "FB", "p")).ad);
        AdSettings.defaultPlacementId = "d";
        // With no placement id in settings or in the request, the default d is used.
        assertNotNull(load(request("default", "FB", null)).ad);
    }

    /**
     * Caches Facebook ads for the oid for the given hours, two at most: loads one and lets the
     * top-up add a second. From then on a fresh fetch fails. Gives the first ad.
     */
    private static SolarAd cacheTwoAds(String oid, int hours) {
        init();
        AdSettings.cacheHours.put(oid, hours);
        AdSettings.cacheSizes.put(oid, 2);
        AdSettings.placementIds.put(oid, "p");
        SolarAd first = load(new AdRequest(oid, "FB")).ad;
        // Runs the Looper tasks due within the next 31 seconds of Looper time, giving the top-up
        // its turn. The real clock does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        aSecondLater(oid);
        // From here on, a fresh FB fetch gets an empty id and fails, so any success must come from
        // the cache.
        AdSettings.placementIds.put(oid, "");
        return first;
    }

    @Test
    public void servesEachCachedFacebookAdOnce() {
        assertNotNull(cacheTwoAds("cached", 1));
        // Only the cached top-up can succeed now.
        assertNotNull(load(new AdRequest("cached", "FB")).ad);
        aSecondLater("cached");
        Result third = load(new AdRequest("cached", "FB"));
        // The top-up ad was already served by the load above, so no cached ad is left and this
        // fetch fails.
        assertNull(third.ad);
        assertEquals(1013, third.code);
    }

    /** With no cache hours every cached ad is expired; a used one does not shield those after it. */
    @Test
    public void dropsExpiredCachedAdsPastAUsedOne() throws Exception {
        assertNotNull(cacheTwoAds("expiring", 0));
        // Lets the real clock move past the moment the ads were cached, so with 0 hours both ads
        // count as expired.
        Thread.sleep(5);
        assertEquals(1013, load(new AdRequest("expiring", "FB")).code);
    }

    @Test
    public void setsDefaultAdSize() {
        init();
        AdRequest request = new AdRequest("size", "XM");
        start(request);
        // start is enough here: the size is set on the request during the call, with no idling
        // needed.
        assertEquals("100x100", request.getAdSize());
    }
}
