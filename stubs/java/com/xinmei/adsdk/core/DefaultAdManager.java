// Stand-in for the ad SDK's own ad source, a plain local version with no ad server.
package com.xinmei.adsdk.core;

import android.content.Context;

import com.xinmei.adsdk.utils.ThreadUtils;

/**
 * The SDK's own source. There is no ad server here, so every load fails with code 1013 on the
 * main Looper.
 */
public class DefaultAdManager implements AdManager {

    public DefaultAdManager(Context context) {
        // No ad service to reach: the context is not needed.
    }

    @Override
    public void loadAd(AdRequestSetting.AdRequest adRequest, final AdListeners.LoadCallback callback) {
        final String oid = adRequest != null ? adRequest.getOid() : null;
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure("no ad server for " + oid, 1013);
                }
            }
        });
    }
}
