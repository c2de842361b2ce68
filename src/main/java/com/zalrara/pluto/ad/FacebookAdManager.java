/*
 * Wraps Facebook NativeAd loading behind the AdManager interface and converts each loaded ad into
 * a SolarAd. loadAd rejects an empty oid. loadCachedAd then either requests directly, for an oid
 * without cache hours, or serves a random cached ad not yet handed out, falling back to a direct
 * request, and it ends by scheduling a delayed refill through cacheAd. requestNativeAd picks a
 * placement id, starts the SDK load and races it against a timeout on the main handler. Every
 * bookkeeping map is static, so all instances share them and each new instance resets them.
 */
package com.zalrara.pluto.ad;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.zalrara.pluto.common.AdSettings;
import com.zalrara.pluto.common.CallbackHelper;
import com.zalrara.pluto.common.StatsReporter;
import com.xinmei.adsdk.config.AdConstants;
import com.xinmei.adsdk.core.AdListeners;
import com.xinmei.adsdk.core.AdManager;
import com.xinmei.adsdk.core.AdRequestSetting.AdRequest;
import com.xinmei.adsdk.core.SolarAd;
import com.xinmei.adsdk.utils.LogUtils;
import com.xinmei.adsdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 封装来自Facebook的广告。
 * <p>
 * 目前只是封装原生广告{@link NativeAd}。
 */
public class FacebookAdManager implements AdManager {

    /**
     * Maps each converted SolarAd to the NativeAd it came from, so that expiry can destroy the SDK
     * object. Entries are added in onAdLoaded.
     */
    private static Map<SolarAd, NativeAd> nativeAds = null;
    /**
     * For each oid, holds the ads loaded by a cache refill or by a direct request in cache mode.
     * Only removeExpiredAds takes entries out.
     */
    private static Map<String, List<SolarAd>> cachedAds = null;
    /**
     * Load time in ms for each cached SolarAd, compared against the oid's cache lifetime in
     * removeExpiredAds.
     */
    private static Map<SolarAd, Long> cacheTimes = null;
    /**
     * For each oid, holds the ads already handed to a caller. They are never picked from the cache
     * again, and removeExpiredAds skips them.
     */
    private static Map<String, List<SolarAd>> usedAds = null;
    /**
     * onAdClicked forwards a click only when the NativeAd has an entry here.
     */
    private static Map<NativeAd, AdListeners.ClickListener> clickListeners = null;
    /**
     * For each oid, this is true from the moment cacheAd posts a refill until that refill's
     * callback fires, so only one refill per oid is outstanding.
     */
    private static Map<String,Boolean> cachingFlags = null;

    private Context context;
    /**
     * Set once a load runs past AdConstants.LOAD_TIMEOUT and cleared when the next load starts.
     * While it is true, the SDK listener in requestNativeAd reports neither success nor error.
     */
    private boolean timedOut = false;

    /**
     * Each construction replaces all the static maps and discards the caches built by any earlier
     * instance.
     */
    public FacebookAdManager(Context appContext) {

        context = appContext;

        nativeAds = new HashMap<>();
        cachedAds = new HashMap<>();
        cacheTimes = new HashMap<>();
        usedAds = new HashMap<>();
        clickListeners = new HashMap<>();
        cachingFlags = new HashMap<>();
    }

    /**
     * 把FB广告{@link NativeAd}转换成统一的广告对象{@link SolarAd}。
     */
    private SolarAd convertNativeAd(NativeAd nativeAd, String oid) {

        // Stays null only for a null NativeAd. SDK fields that are null are left unset, title and
        // body are also copied into extras under title and desc, and the cover image is stored
        // under the 1200x628 key.
        SolarAd solarAd = null;
        if (nativeAd != null) {
            Map<String, String> extraData = new HashMap<>();
            solarAd = new SolarAd();
            if (nativeAd.getAdIcon() != null) {
                solarAd.setIconUrl(nativeAd.getAdIcon().getUrl());
            }
            if (nativeAd.getAdBody() != null) {
                solarAd.setDescription(nativeAd.getAdBody());
                extraData.put("desc", nativeAd.getAdBody());
            }
            if (nativeAd.getAdTitle() != null) {
                solarAd.setTitle(nativeAd.getAdTitle());
                extraData.put("title", nativeAd.getAdTitle());
            }
            solarAd.setAdSource("FB");

            if (nativeAd.getAdCallToAction() != null) {
                solarAd.setCallToAction(nativeAd.getAdCallToAction());
            }
            solarAd.setOid(oid);// 把OID与广告对象相关联
            Map<String, String> coverImages = new HashMap<String, String>();
            if (nativeAd.getAdCoverImage() != null) {
                coverImages.put("1200x628", nativeAd.getAdCoverImage().getUrl());
                solarAd.setCoverImages(coverImages);
            }

            extraData.put("strategy", "FB");
            solarAd.setExtras(extraData);
        }
        return solarAd;
    }

    /**
     * 从列表中随机取一条广告。
     */
    private SolarAd pickRandomAd(List<SolarAd> ads) {
        SolarAd pickedAd = null;
        if (ads != null) {
            Random random = new Random();
            // rand falls in [0, Integer.MAX_VALUE), so the modulo yields an index in [0, size).
            // For example, rand 10 with 3 ads picks index 1. An empty list would divide by zero,
            // and loadCachedAd calls this only when more ads are cached than used.
            int rand = random.nextInt(Integer.MAX_VALUE);
            int randomIndex = rand % ads.size();
            pickedAd = ads.get(randomIndex);
        }
        return pickedAd;
    }

    /**
     * Synchronized on this instance. A null ad is ignored.
     */
    private synchronized void destroyNativeAd(NativeAd nativeAd) {

        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    /**
     * Checks, in order, that the oid has a cacheSizes entry, that the cache holds fewer ads than
     * that size, and that no refill is already pending. Only then does it request one ad, 30 s
     * later. With a size of 3 and 2 ads cached, one more is fetched. It reads cachedAds.get(oid)
     * directly, so loadCachedAd must create that list first.
     */
    private void cacheAd(final AdRequest adRequestSetting) {

        final String oid = adRequestSetting.getOid();
        if (LogUtils.isEnabled()) {
            LogUtils.log(">>> start caching ad for " + oid);
        }

        if (!AdSettings.cacheSizes.containsKey(oid)) {

            if (LogUtils.isEnabled()) {
                LogUtils.log("no need cache ad for " + oid + ", return");
            }
            return;
        }

        int cacheCount = AdSettings.cacheSizes.get(oid);
        if (cachedAds.get(oid).size() >= cacheCount) {

            if (LogUtils.isEnabled()) {
                LogUtils.log("already cached  " + (cachedAds.get(oid).size()) + " for " + oid + ", return");
            }
            return;
        }

        if (cachingFlags.containsKey(oid) && cachingFlags.get(oid)) {

            if (LogUtils.isEnabled()) {
                LogUtils.log("caching ad for " + oid + ", you don't have to cache again, return");
            }

            return;
        }

        // Set before posting and cleared by either callback, so after a failed refill the next
        // loadCachedAd can start another.
        cachingFlags.put(oid, true);

        if (LogUtils.isEnabled()) {

            LogUtils.log("cached " + cachedAds.get(oid).size() + " facebook native ads for oid " + oid);
            LogUtils.log("cache next facebook native ad");
        }

        /**
         * 延迟30秒钟后再缓存下一条FB原生广告。
         */
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                // A refilled ad is recorded in cachedAds with its time but not in usedAds, so a
                // later loadCachedAd can serve it.
                requestNativeAd(adRequestSetting, new AdListeners.LoadCallback() {
                    @Override
                    public void onSuccess(SolarAd ad) {

                        cachedAds.get(oid).add(ad);
                        cacheTimes.put(ad, System.currentTimeMillis());
                        cachingFlags.put(oid, false);
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        cachingFlags.put(oid, false);
                    }
                });
            }
        }, 30 * 1000L);
    }

    /**
     * The lifetime comes from cacheHours for the oid, or from defaultCacheHours; 2 hours gives
     * 2*60*60*1000 = 7,200,000 ms. Ads older than that are destroyed and dropped unless already
     * served. Served ads stay in cachedAds and cacheTimes.
     */
    private void removeExpiredAds(String oid) {

        if ((!cachedAds.containsKey(oid)) || cachedAds.get(oid) == null) {
            return;
        }

        Long cacheTimeout = null;

        if (AdSettings.cacheHours.containsKey(oid)) {
            cacheTimeout = (long) (AdSettings.cacheHours.get(oid) * 60 * 60 * 1000);
        } else {
            cacheTimeout = (long) (AdSettings.defaultCacheHours * 60 * 60 * 1000);
        }

        //  avoid concurrent modification exception
        List<SolarAd> expiredAds = new ArrayList<>();
        List<SolarAd> cachedAdsByOid=cachedAds.get(oid);
        List<SolarAd> usedAdsByOid=usedAds.get(oid);

        // An ad with no cacheTimes entry never expires here.
        for (SolarAd ad : cachedAdsByOid) {

            if (cacheTimes.containsKey(ad) && (System.currentTimeMillis() - cacheTimes.get(ad)) > cacheTimeout) {

                if (usedAds.containsKey(oid) && usedAdsByOid.contains(ad)) {
                    continue;
                }

                destroyNativeAd(nativeAds.get(ad));
                cacheTimes.remove(ad);
                nativeAds.remove(ad);
                expiredAds.add(ad);
            }
        }

        for (SolarAd ad : expiredAds) {
            cachedAdsByOid.remove(ad);
        }
    }

    private void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    /**
     * 获取FB广告。<BR/>
     * <p>
     * 没有配置缓存的OID直接调用{@link #requestNativeAd(AdRequest, AdListeners.LoadCallback)}。 <BR/>
     * 否则先从缓存中随机取一条未使用的广告，没有可用的缓存广告时直接请求，最后再缓存一条
     */
    private void loadCachedAd(final AdRequest adRequestSetting, final AdListeners.LoadCallback callback) {

        final String oid = adRequestSetting.getOid();

        if (LogUtils.isEnabled()) {

            LogUtils.log("facebook native ad cache:");
            for (Map.Entry<String, List<SolarAd>> entry : cachedAds.entrySet()) {
                LogUtils.log("oid is " + entry.getKey());
                for (SolarAd ad : entry.getValue()) {
                    LogUtils.log("ad is " + ad.getTitle());
                }
            }

            LogUtils.log("facebook native ad in used :");
            for (Map.Entry<String, List<SolarAd>> entry : usedAds.entrySet()) {
                LogUtils.log("oid is " + entry.getKey());
                for (SolarAd ad : entry.getValue()) {
                    LogUtils.log("ad is " + ad.getTitle());
                }
            }
        }

        // Caching is switched on by cacheHours, while cacheAd's prefetch depends on cacheSizes. An
        // oid with hours but no size still records direct loads as cached and used, but it never
        // prefetches.
        if (!AdSettings.cacheHours.containsKey(oid)) {
            //  not cache
            requestNativeAd(adRequestSetting, new AdListeners.LoadCallback() {

                @Override
                public void onSuccess(SolarAd ad) {
                    CallbackHelper.notifySuccess(callback, ad);
                }

                @Override
                public void onFailure(String message, int code) {
                    CallbackHelper.notifyFailure(callback, message, code);
                }
            });
        } else {
            // The lists are created here so that removeExpiredAds, the size check below and
            // cacheAd can read them without null checks.
            if (!cachedAds.containsKey(oid)) {
                List<SolarAd> ads = new ArrayList<>();
                cachedAds.put(oid, ads);
            }
            if (!usedAds.containsKey(oid)) {
                List<SolarAd> ads = new ArrayList<>();
                usedAds.put(oid, ads);
            }

            //  remove expired ads first
            removeExpiredAds(oid);
            // Cached minus used counts the ads not yet served, because every served ad also stays
            // in cachedAds. For example, 3 cached and 1 used leaves 2 candidates.
            if (cachedAds.get(oid).size() - usedAds.get(oid).size() > 0) {
                List<SolarAd> unusedAds = new ArrayList<>();
                List<SolarAd> used = usedAds.get(oid);
                for (SolarAd ad : cachedAds.get(oid)) {
                    if (!used.contains(ad)) {
                        unusedAds.add(ad);
                    }
                }

                SolarAd pickedAd = pickRandomAd(unusedAds);
                if (pickedAd != null) {
                    if (LogUtils.isEnabled()) {
                        LogUtils.log("notify facebook ad loaded, ad title is " + pickedAd.getTitle());
                    }
                    // The ad is marked used before the caller is notified, so this oid never
                    // receives it again.
                    usedAds.get(oid).add(pickedAd);
                    CallbackHelper.notifySuccess(callback, pickedAd);
                }
            } else {

                // On a cache miss the new ad goes to the caller and is recorded as both cached and
                // used, so it counts toward the cache size but is never served again.
                requestNativeAd(adRequestSetting, new AdListeners.LoadCallback() {

                    @Override
                    public void onSuccess(SolarAd ad) {
                        if (LogUtils.isEnabled()) {
                            LogUtils.log("notify facebook ad loaded, ad title is " + ad.getTitle());
                        }
                        CallbackHelper.notifySuccess(callback, ad);
                        cachedAds.get(oid).add(ad);
                        usedAds.get(oid).add(ad);
                        cacheTimes.put(ad, System.currentTimeMillis());
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        CallbackHelper.notifyFailure(callback, message, code);
                    }
                });
            }

            // Runs after every request in cache mode, hit or miss. It returns at once when the
            // oid's cache is full or a refill is pending.
            cacheAd(adRequestSetting);
        }
    }

    /**
     * 使用Facebook广告SDK加载原生广告。<BR/>
     * <p>
     * 功能：<BR/>
     * 1. 先读取配置中的Facebook广告资源位，<BR/>
     * 如果找到，就使用这个PlacementId，否则使用请求中的PlacementId，都没有就使用默认PlacementId{@link AdSettings#defaultPlacementId} <BR/>
     *
     * @param adRequestSetting 包括广告请求源（特指OID）等广告信息
     * @param callback         广告回调接口{@link AdListeners.LoadCallback}，
     *                         用于把成功获取到的广告{@link SolarAd}、失败的错误信息和错误码发送给请求者 <BR/>
     */
    private void requestNativeAd(final AdRequest adRequestSetting, final AdListeners.LoadCallback callback) {

        String oid = adRequestSetting.getOid();
        String placementId = "";

        if (AdSettings.placementIds.containsKey(oid)) {
            placementId = AdSettings.placementIds.get(oid);
        } else if (!TextUtils.isEmpty(adRequestSetting.getPlacementId())) {
            placementId = adRequestSetting.getPlacementId();
        } else {
            placementId = AdSettings.defaultPlacementId;
        }

        // A new NativeAd is created for each call, and both the timeout runnable and the listener
        // below capture it.
        final NativeAd nativeAd = new NativeAd(context, placementId);
        // The flag belongs to the manager rather than to this load, so it reflects whichever load
        // on this manager started or timed out most recently.
        setTimedOut(false);

        // Fires after AdConstants.LOAD_TIMEOUT. If the ad has not loaded by then, the caller gets
        // error 1014 instead, and the ad is destroyed so that a late load is not kept.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {

                if (nativeAd != null && !nativeAd.isAdLoaded()) {

                    if (LogUtils.isEnabled()) {
                        LogUtils.log("FacebookAdManager.postDelayed(): ad loaded timeout");
                    }

                    // The flag is set before notifying, so a late onAdLoaded or onError does not
                    // report a second result to the caller.
                    setTimedOut(true);
                    CallbackHelper.notifyFailure(callback, "facebook native ad load timeout", 1014);
                    destroyNativeAd(nativeAd);
                }
            }
        };

        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {

                if (LogUtils.isEnabled()) {
                    LogUtils.log("load fb ad failed, error message is " + adError.getErrorMessage());
                }

                // Removing the pending timeout keeps the caller from getting 1014 after this 1013.
                // The NativeAd is destroyed whether or not the failure is reported.
                if (!isTimedOut()) {
                    ThreadUtils.getMainHandler().removeCallbacks(runnable);
                    CallbackHelper.notifyFailure(callback, "load facebook ad failed, error message is "
                            + adError.getErrorMessage(), 1013);
                }
                destroyNativeAd(nativeAd);
            }

            @Override
            public void onAdLoaded(Ad loadedAd) {

                if (!isTimedOut()) {
                    ThreadUtils.getMainHandler().removeCallbacks(runnable);

                    // Only loaded ads go into nativeAds, keyed by their SolarAd, so
                    // removeExpiredAds can later destroy the SDK object.
                    SolarAd ad = convertNativeAd(nativeAd, oid);
                    if (ad != null) {
                        if (LogUtils.isEnabled()) {
                            LogUtils.log("facebook ad loaded for " + oid);
                        }
                        CallbackHelper.notifySuccess(callback, ad);
                        nativeAds.put(ad, nativeAd);
                    } else {
                        CallbackHelper.notifyFailure(callback, "facebook native ad load failed when populated.", 1013);
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

                if (LogUtils.isEnabled()) {
                    LogUtils.log("loadNativeAd.onAdClicked() > facebook native ad clicked.");
                }

                // Every click is reported to StatsReporter with the oid and the NativeAd's title
                // and body, whether or not a click listener is registered.
                Map<String, String> extraData = new HashMap<>();
                extraData.put("desc", nativeAd.getAdBody());
                extraData.put("title", nativeAd.getAdTitle());
                extraData.put("strategy", "FB");
                StatsReporter.reportEvent(context, "ad_click", adRequestSetting.getOid(), "0", "click", extraData);

                if (clickListeners.containsKey(nativeAd)) {
                    CallbackHelper.notifyClick(clickListeners.get(nativeAd),
                            "facebook ad clicked > " + nativeAd.getAdTitle());
                }
            }
        });

        // The timeout is posted on the main handler after the load starts. onError and onAdLoaded
        // remove it from that same handler.
        nativeAd.loadAd();

        ThreadUtils.getMainHandler().postDelayed(runnable, AdConstants.LOAD_TIMEOUT);
    }

    private boolean isTimedOut() {
        return timedOut;
    }

    @Override
    public void loadAd(AdRequest adRequestSetting, AdListeners.LoadCallback callback) {

        // A null or empty oid fails with 1004 before any cache map is touched, since every cache
        // is keyed by oid.
        if (TextUtils.isEmpty(adRequestSetting.getOid())) {
            CallbackHelper.notifyFailure(callback, "oid is null, ad load failed", 1004);
        } else {
            loadCachedAd(adRequestSetting, callback);
        }
    }
}
