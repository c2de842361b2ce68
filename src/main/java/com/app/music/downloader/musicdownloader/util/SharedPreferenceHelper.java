package com.app.music.downloader.musicdownloader.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each value gets its own preferences file named after its key, and the key is reused as the entry
 * name. Missing values read as false, -1, 0 or "".
 */
public class SharedPreferenceHelper {
    public static boolean readPreferenceBoolean(Context paramContext, String paramString) {
        return paramContext.getSharedPreferences(paramString, 0).getBoolean(paramString, false);
    }
    /**
     * Mode 4 is Context.MODE_MULTI_PROCESS, which reloads the file on access so writes from other
     * processes are seen. Mode 0 is MODE_PRIVATE.
     */
    public static boolean readPreferenceBooleanMutiProcess(Context paramContext, String paramString) {
        return paramContext.getSharedPreferences(paramString, 4).getBoolean(paramString, false);
    }

    public static int readPreferenceInt(Context paramContext, String paramString) {
        // A stored -1 looks the same as a missing value.
        return paramContext.getSharedPreferences(paramString, 0).getInt(paramString, -1);
    }

    public static long readPreferenceLong(Context paramContext, String paramString) {
        return paramContext.getSharedPreferences(paramString, 0).getLong(paramString, 0L);
    }

    public static String readPreferenceStr(Context paramContext, String paramString) {
        return paramContext.getSharedPreferences(paramString, 0).getString(paramString, "");
    }

    public static void writePreferenceBoolean(Context paramContext, String paramString, boolean paramBoolean) {
        SharedPreferences.Editor localEditor = paramContext.getSharedPreferences(paramString, 0).edit();
        localEditor.putBoolean(paramString, paramBoolean);
        // apply() writes to disk asynchronously, but the new value is visible in this process at
        // once.
        localEditor.apply();
    }
    public static void writePreferenceBooleanMutiProcess(Context paramContext, String paramString, boolean paramBoolean) {
        SharedPreferences.Editor localEditor = paramContext.getSharedPreferences(paramString, 4).edit();
        localEditor.putBoolean(paramString, paramBoolean);
        localEditor.apply();
    }

    public static void writePreferenceInt(Context paramContext, String paramString, int paramInt) {
        SharedPreferences.Editor localEditor = paramContext.getSharedPreferences(paramString, 0).edit();
        localEditor.putInt(paramString, paramInt);
        localEditor.apply();
    }

    public static void writePreferenceLong(Context paramContext, String paramString, long paramLong) {
        SharedPreferences.Editor localEditor = paramContext.getSharedPreferences(paramString, 0).edit();
        localEditor.putLong(paramString, paramLong);
        localEditor.apply();
    }

    public static void writePreferenceStr(Context paramContext, String paramString1, String paramString2) {
        SharedPreferences.Editor localEditor = paramContext.getSharedPreferences(paramString1, 0).edit();
        localEditor.putString(paramString1, paramString2);
        localEditor.apply();
    }
}
