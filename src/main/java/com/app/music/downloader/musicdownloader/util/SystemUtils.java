/*
 * Static helpers that format a millisecond count into an mm/ss pattern and query ActivityManager
 * for running services and the top task.
 */
package com.app.music.downloader.musicdownloader.util;

import android.app.ActivityManager;
import android.content.Context;

public class SystemUtils {

    public static String formatTime(String pTime, long time){

        // Example: pattern "mm:ss" with 125000 ms gives minute 2, second 5 and "02:05"; minutes
        // are not wrapped at 60, so 3725000 ms gives "62:05".
        int minute = (int) (time / 60 / 1000);
        int second = (int) (time / 1000 % 60);

        String minuteStr = String.format("%02d", minute);
        String secondStr = String.format("%02d", second);

        return pTime.replace("mm", minuteStr).replace("ss", secondStr);

    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
       ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names, so any returned entry for that class counts.
            if (serviceClass.getName().equals(
                    service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStackResumed(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // Looks only at the top task and expects the list to be non-empty; true when that task
        // holds more than one activity.
        android.app.ActivityManager.RunningTaskInfo stackInfo=am.getRunningTasks(1).get(0);
        return stackInfo.numActivities > 1;
    }

}
