// Stand-in for the AdMob native ad source, a plain local version with no ad service.
package com.zalrara.pluto.ad;

import android.content.Context;

import com.xinmei.adsdk.core.AdListeners;
import com.xinmei.adsdk.core.AdManager;
import com.xinmei.adsdk.core.AdRequestSetting;
import com.xinmei.adsdk.utils.ThreadUtils;

/**
 * AdMob native ads. With no ad service here every load fails with code 1013 on the main Looper,
 * so the source chain moves on.
 */
public class AdmobNativeAdManager implements AdManager {

    public AdmobNativeAdManager(Context context) {
        // No ad service to reach: the context is not needed.
    }

    @Override
    public void loadAd(AdRequestSetting.AdRequest adRequest, final AdListeners.LoadCallback callback) {
        final String oid = adRequest != null ? adRequest.getOid() : null;
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure("admob native ad not available for " + oid, 1013);
                }
            }
        });
    }
}
