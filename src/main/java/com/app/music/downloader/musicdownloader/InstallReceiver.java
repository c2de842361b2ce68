/*
 * Records each broadcast it receives as an install with the analytics manager, then flattens the
 * broadcast's extras into one referrer string and reports that too; exceptions are caught and
 * printed rather than thrown.
 */
package com.app.music.downloader.musicdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.app.music.downloader.musicdownloader.analytics.AnalyticsManager;
import com.app.music.downloader.musicdownloader.util.LogUtil;

import java.util.Set;

/**
 * Broadcast Receiver that receives installation notifications
 * and reports them to the analytics manager.
 */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {

        try {
            LogUtil.e("InstallReceiver Context: " + ctx);
            // The install is tracked before the extras are read, so it is counted even if building
            // the referrer string fails.
            AnalyticsManager.getInstance().trackInstallHappened();

            // Each extra adds a leading space, so extras a=1 and b=2 give " a->1 b->2" in the
            // bundle's key order; a broadcast with no extras reports "unknown".
            String referrer = "";
            Bundle extras = intent.getExtras();
            if (extras != null) {
                LogUtil.e("InstallReceiver Extras:");
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    LogUtil.e("InstallReceiver " + key + " -> " + extras.get(key));
                    referrer += " " + key + "->" + extras.get(key);
                }
            } else {
                LogUtil.e("InstallReceiver Extras are null");
                referrer = "unknown";
            }

            AnalyticsManager.getInstance().trackInstallReferrer(referrer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
