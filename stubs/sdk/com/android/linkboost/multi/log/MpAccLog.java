// Stand-in for the host SDK's logger: the app that uses this library brings the real SDK.
package com.android.linkboost.multi.log;

import android.util.Log;

public class MpAccLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
