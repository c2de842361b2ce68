/*
 * Reads and writes single typed values, giving each key its own preference file named after the
 * key, with one entry stored under that same key. A value must be read with the type it was
 * written with. Missing keys read as false, -1, 0 or the empty string. Writes use apply, which
 * updates memory at once and saves to disk in the background.
 */
package com.app.music.downloader.musicdownloader.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {
    public static boolean readPreferenceBoolean(Context context, String key) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(key, false);
    }
    /**
     * MODE_MULTI_PROCESS reloads the file on access, so writes from other processes are seen.
     */
    public static boolean readPreferenceBooleanMutiProcess(Context context, String key) {
        return context.getSharedPreferences(key, Context.MODE_MULTI_PROCESS).getBoolean(key, false);
    }

    public static int readPreferenceInt(Context context, String key) {
        // -1 is both the default and a storable value, so a stored -1 reads the same as a missing
        // key.
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getInt(key, -1);
    }

    public static long readPreferenceLong(Context context, String key) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getLong(key, 0L);
    }

    public static String readPreferenceStr(Context context, String key) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void writePreferenceBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // apply returns before the disk write ends; reads in this process see the new value at
        // once.
        editor.apply();
    }
    /**
     * Pairs with readPreferenceBooleanMutiProcess; both open the file with MODE_MULTI_PROCESS.
     */
    public static void writePreferenceBooleanMutiProcess(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void writePreferenceInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void writePreferenceLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void writePreferenceStr(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
