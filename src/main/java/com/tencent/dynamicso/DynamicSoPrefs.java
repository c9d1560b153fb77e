/*
 * Persists the record of the downloaded native library (its MD5, the SDK version it was fetched
 * for, its directory and its file name) as string entries in one private SharedPreferences file
 * named dynamic_so. Each setter opens the file, writes one key and calls apply(), which updates
 * the in-memory copy at once and writes to disk asynchronously. A read right after a set in the
 * same process therefore already sees the new value. Each getter returns an empty string when its
 * key was never written.
 */
package com.tencent.dynamicso;

import android.content.Context;
import android.content.SharedPreferences;

public class DynamicSoPrefs {
    public static void setMd5(Context context, String md5) {
        SharedPreferences preferences = context.getSharedPreferences("dynamic_so", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("md5", md5);
        editor.apply();
    }

    public static String getMd5(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("dynamic_so", Context.MODE_PRIVATE);
        return preferences.getString("md5", "");
    }

    public static void setSdkVersion(Context context, String sdkVersion) {
        SharedPreferences preferences = context.getSharedPreferences("dynamic_so", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sdk_verison", sdkVersion);
        editor.apply();
    }

    public static String getSdkVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("dynamic_so", Context.MODE_PRIVATE);
        // An empty string rather than null comes back for an unknown version, and
        // SoLoader.needsDownload reads that empty value as "nothing cached yet".
        return preferences.getString("sdk_verison", "");
    }

    public static void setSoPath(Context context, String soPath) {
        SharedPreferences preferences = context.getSharedPreferences("dynamic_so", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("so_path", soPath);
        editor.apply();
    }

    public static String getSoPath(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("dynamic_so", Context.MODE_PRIVATE);
        return preferences.getString("so_path", "");
    }

    public static void setSoName(Context context, String soName) {
        SharedPreferences preferences = context.getSharedPreferences("dynamic_so", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("so_name", soName);
        editor.apply();
    }

    public static String getSoName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("dynamic_so", Context.MODE_PRIVATE);
        return preferences.getString("so_name", "");
    }
}
