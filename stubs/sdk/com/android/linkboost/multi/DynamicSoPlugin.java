// Stand-in for the host SDK's plug-in interface: the app that uses this library brings the real SDK.
package com.android.linkboost.multi;

public interface DynamicSoPlugin {
    void init(LoadListener listener);

    interface LoadListener {
        void success();

        void failure(String msg);
    }
}
