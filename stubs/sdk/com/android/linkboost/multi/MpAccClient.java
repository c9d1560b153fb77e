// Stand-in for the host SDK's client: the app that uses this library brings the real SDK.
package com.android.linkboost.multi;

public class MpAccClient {
    /**
     * The version of this stand-in SDK, which the config server keys its packages by.
     */
    public static String getSdkVersion() {
        return "1.0.0";
    }
}
