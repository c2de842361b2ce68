/*
 * Routes each ad request to source-specific AdManager instances and falls back to the next source
 * in a list when one fails. loadAd throttles repeated requests per oid and fills in a default
 * size. It then takes a source list from custom settings, from remote settings, from the request's
 * own adSource, or uses a fixed single source, and walks that list through loadFromSource or
 * loadFromSources. getManager creates managers lazily and caches them per source and oid. The
 * constructor hands config, device and task setup to a worker thread, and refreshConfig runs again
 * after each request that passes the throttle.
 */
package com.zalrara.pluto.ad;

import android.content.Context;
import android.text.TextUtils;

import com.zalrara.pluto.common.AdSettings;
import com.zalrara.pluto.common.AdSource;
import com.zalrara.pluto.common.CallbackHelper;
import com.zalrara.pluto.config.ConfigState;
import com.xinmei.adsdk.base.task.TaskManager;
import com.xinmei.adsdk.config.AdConfig;
import com.xinmei.adsdk.core.AdListeners;
import com.xinmei.adsdk.core.AdManager;
import com.xinmei.adsdk.core.AdRequestSetting.AdRequest;
import com.xinmei.adsdk.core.AdSdk;
import com.xinmei.adsdk.core.DefaultAdManager;
import com.xinmei.adsdk.core.SolarAd;
import com.xinmei.adsdk.utils.ContextHolder;
import com.xinmei.adsdk.utils.DeviceUtils;
import com.xinmei.adsdk.utils.LogUtils;
import com.xinmei.adsdk.utils.ThreadUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdController {

    /**
     * Time in ms of the latest request for each oid, used by loadAd's one-second throttle. It is
     * static and replaced on each constructor call.
     */
    public static Map<String, Long> lastRequestTimes = null;
    private Context context;
    /**
     * 管理不同来源的广告请求者：
     * <ul>
     * <li>Key1：广告来源，如"XM"</li>.
     * <li>Key2: oid</li>.
     * <li>Value: AdManager对象。</li>.
     * 使用者多次申请广告，就是调用不同oid的广告请求者AdManager对象。
     * </ul>
     */
    private Map<String, HashMap<String, AdManager>> managers = null;
    private Map<SolarAd, String> adSourceByAd = null;
    /**
     * One FacebookAdManager is shared by every FB oid in getManager. FacebookAdManager's maps are
     * static and are reset by its constructor, so creating another instance would wipe the
     * existing caches.
     */
    private FacebookAdManager facebookManager;

    public AdController(Context appContext) {

        context = appContext;

        ThreadUtils.init();
        AdSdk.init(appContext);

        // Creating the XM, AM and FB buckets up front lets getManager look them up without a null
        // check. Any other source name falls back to the XM bucket.
        managers = new HashMap<>();
        managers.put("XM", new HashMap<String, AdManager>());
        managers.put("AM", new HashMap<String, AdManager>());
        managers.put("FB", new HashMap<String, AdManager>());

        adSourceByAd = new HashMap<>();
        lastRequestTimes = new HashMap<>();
        facebookManager = new FacebookAdManager(appContext);

        // Nothing waits for this runnable, so loadAd may run before config, device and task setup
        // have finished.
        ThreadUtils.getWorkerHandler().post(new Runnable() {

            @Override
            public void run() {

                // AdConfig.init runs before refreshConfig because refreshConfig reads AdConfig's
                // update interval.
                AdConfig.init(appContext);
                refreshConfig(appContext);
                ContextHolder.init(AdController.this.context);
                DeviceUtils.init(appContext);
                DeviceUtils.refresh(appContext);
                TaskManager.init(appContext);
                TaskManager.start(appContext);
            }
        });
    }

    /**
     * 更新投放配置。更新间隔不小于2小时。
     */
    private void refreshConfig(Context context) {

        if (LogUtils.isEnabled()) {
            LogUtils.log("update ad config");
        }

        // The interval is never below 2 hours. A configured 1 still yields 2, while 6 yields 6,
        // which gives a threshold of 6*60*60*1000 = 21,600,000 ms.
        int adInterval = 2;
        if (AdConfig.getUpdateIntervalHours() > 2) {
            adInterval = AdConfig.getUpdateIntervalHours();
        }

        if ((System.currentTimeMillis() - ConfigState.lastUpdateTime) > adInterval * 60 * 60 * 1000) {
            if (LogUtils.isEnabled()) {
                LogUtils.log("update ad config when request ad");
            }

            AdConfig.update(context);
        }
    }

    /**
     * 尝试从多个渠道请求广告。
     * <p>
     * 如果靠后的渠道被调用, 那当前渠道的广告就加载失败.
     */
    private void loadFromSource(final List<AdSource> adSources,
                                final int index, final AdRequest adRequestSetting, final AdListeners.LoadCallback callback) {

        // index must lie inside adSources. The first call passes 0, so an empty list throws here.
        String adSource = adSources.get(index).getSource();
        AdManager adManager = getManager(adSource, adRequestSetting.getOid(),
                adRequestSetting.getAdMethod(), adRequestSetting.getAdSize());

        // Only FB entries write a placement id, and they write it onto the shared AdRequest. The
        // id therefore stays on the request for any later fallback attempts.
        if ("FB".equals(adSource)) {
            //  将FB的PlacementId传过去。
            adRequestSetting.setPlacementId(adSources.get(index).getPlacementId());
        }
        // Success from any source ends the chain, and failure moves on to the next index. With
        // sources [FB, XM], an FB failure starts an XM load, and only the XM result reaches the
        // caller.
        adManager.loadAd(adRequestSetting, new AdListeners.LoadCallback() {

            @Override
            public void onSuccess(SolarAd ad) {
                CallbackHelper.notifySuccess(callback, ad);
            }

            @Override
            public void onFailure(String message, int code) {

                if (LogUtils.isEnabled()) {
                    LogUtils.log("KoalaController.loadNewSolarAdByAdSource:onFailure " +
                            message + ", error code is " + code);
                }
                if (index + 1 < adSources.size()) {

                    loadFromSource(adSources, index + 1, adRequestSetting, callback);
                } else {

                    // The caller sees only the last source's message and code. Earlier errors are
                    // only logged.
                    CallbackHelper.notifyFailure(callback, message, code);
                }
            }
        });
    }

    /**
     * Works the same way as loadFromSource but over plain source names, with no per-source
     * placement id. loadAd passes only one-element arrays here, so a failure goes straight to the
     * caller.
     */
    private void loadFromSources(final String[] adSources, final int index,
                                 final AdRequest adRequestSetting, final AdListeners.LoadCallback callback) {

        AdManager adManager = getManager(adSources[index], adRequestSetting.getOid(),
                adRequestSetting.getAdMethod(), adRequestSetting.getAdSize());

        if (LogUtils.isEnabled()) {
            LogUtils.log("adManager is " + adManager.toString());
            LogUtils.log("loadSolarAdByAdSource, package name is " +
                    adRequestSetting.getPackageName());
        }

        adManager.loadAd(adRequestSetting, new AdListeners.LoadCallback() {

            @Override
            public void onSuccess(SolarAd ad) {

                if (LogUtils.isEnabled()) {
                    LogUtils.log("KoalaController.loadSolarAdByAdSource:onSuccess");
                }
                CallbackHelper.notifySuccess(callback, ad);
            }

            @Override
            public void onFailure(String errorMessage, int code) {

                if (LogUtils.isEnabled()) {
                    LogUtils.log("KoalaController.loadSolarAdByAdSource:onFailure " +
                            errorMessage + ", error code is " + code);
                }
                if (index + 1 < adSources.length) {

                    loadFromSources(adSources, index + 1, adRequestSetting, callback);
                } else {

                    CallbackHelper.notifyFailure(callback, errorMessage, code);
                }
            }
        });
    }

    /**
     * 获取对应广告渠道的广告请求实例。
     *
     * @param adSource 广告渠道，如"XM"、"FB"
     * @param oid      广告位OID
     * @param adMethod 广告方式，未使用
     * @param adSize   广告尺寸，未使用
     * @return 返回对应渠道的广告请求实例，如果之前为null，就会创建并返回一个默认实例。
     * 如果没有找到对应的渠道，就默认为"XM"
     */
    protected AdManager getManager(String adSource, String oid, String adMethod, String adSize) {

        if (LogUtils.isEnabled()) {
            LogUtils.log("KoalaController.getManager(): ad source is>" + adSource);
        }

        // Unknown source names, including null, use the XM bucket. The manager type below is still
        // chosen from adSource, so an unknown name gets a DefaultAdManager stored in the XM
        // bucket.
        Map<String, AdManager> adManagers = managers.get(adSource);
        if (adManagers == null) {
            if (LogUtils.isEnabled()) {
                LogUtils.log("KoalaController.getManager(): adsource is Nimbus");
            }
            adManagers = managers.get("XM");
        }

        // Managers are cached per source and oid, so repeated requests for the same oid reuse one
        // instance.
        AdManager adManager = adManagers.get(oid);
        if (adManager == null) {

            if ("AM".equals(adSource)) {
                if (LogUtils.isEnabled()) {
                    LogUtils.log("KoalaController.getManager(): create a new AdmobNativeAdManager object.");
                }
                adManager = new AdmobNativeAdManager(context);
            } else if ("FB".equals(adSource)) {
                if (LogUtils.isEnabled()) {
                    LogUtils.log("KoalaController.getManager(): create a new FacebookAdManager object.");
                }

                // The constructor always sets facebookManager, so every FB oid receives that same
                // instance.
                if (facebookManager != null) {

                    adManager = facebookManager;
                } else {

                    adManager = new FacebookAdManager(context);
                }
            } else {

                adManager = new DefaultAdManager(context);
            }
            adManagers.put(oid, adManager);
        }

        return adManager;
    }

    /**
     * Called by AdAgent.loadAd, which has already rejected a null request.
     */
    protected void loadAd(AdRequest adRequestSetting, AdListeners.LoadCallback callback) {

        if (LogUtils.isEnabled()) {
            LogUtils.log("loadSolarAd, package name is " + adRequestSetting.getPackageName());
        }

        String oid = adRequestSetting.getOid();
        // A request for the same non-empty oid within 1000 ms of the previous one fails with 1024.
        // The timestamp is updated even when the request is rejected, so polling every 500 ms is
        // refused every time: t=0 passes, t=500 is rejected and stored, and t=1000 is only 500 ms
        // after that, so it is rejected too. An empty oid skips the throttle.
        if (!TextUtils.isEmpty(oid)) {

            if (lastRequestTimes.containsKey(oid)) {

                Long lastRequestTime = lastRequestTimes.get(oid);
                if (System.currentTimeMillis() - lastRequestTime < 1000) {

                    lastRequestTimes.put(oid, System.currentTimeMillis());
                    CallbackHelper.notifyFailure(callback, "reqeust ad too frequently",
                            1024);
                    return;
                } else {

                    lastRequestTimes.put(oid, System.currentTimeMillis());
                }
            } else {

                lastRequestTimes.put(oid, System.currentTimeMillis());
            }
        }

        //  拿到广告尺寸，如果缺省，就默认为"100x100"。
        if (TextUtils.isEmpty(adRequestSetting.getAdSize())) {
            adRequestSetting.setAdSize("100x100");
        }

        //  根据配置的来源和客户端指定的来源进行分支。
        if (!AdSettings.customAdSources.containsKey(adRequestSetting.getOid())) {

            // Priority for the oid is customAdSources first, then remoteAdSources, then the
            // request's adSource.
            if (AdSettings.remoteAdSources != null && AdSettings.remoteAdSources.containsKey(adRequestSetting.getOid())) {

                loadFromSource(AdSettings.remoteAdSources.get(adRequestSetting.getOid()), 0, adRequestSetting, callback);
            } else if (TextUtils.isEmpty(adRequestSetting.getPackageName()) && !"XM".equals(adRequestSetting.getAdSource())) {

                if ("AM".equals(adRequestSetting.getAdSource())) {
                    String[] adSources = new String[]{"AM"};
                    loadFromSources(adSources, 0, adRequestSetting, callback);
                } else if ("FB".equals(adRequestSetting.getAdSource())) {
                    String[] adSources = new String[]{"FB"};
                    loadFromSources(adSources, 0, adRequestSetting, callback);
                } else {  //  默认方式了。
                    loadFromSource(AdConfig.getDefaultAdSources(), 0, adRequestSetting, callback);
                }
            } else {

                String[] adSources = new String[]{"XM"};
                loadFromSources(adSources, 0, adRequestSetting, callback);
            }
        } else {

            loadFromSource(AdSettings.customAdSources.get(adRequestSetting.getOid()), 0, adRequestSetting, callback);
        }

        // Runs on the calling thread after dispatch. The early return skips it for throttled
        // requests.
        refreshConfig(context);
    }
}
