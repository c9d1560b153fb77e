/*
 * Implements DynamicSoPlugin over one SoLoader, routing load results through an inner listener
 * that resets the loader's state before forwarding to the caller's listener. init runs the check,
 * download and load sequence on a new background thread, so the caller's listener is called on
 * that thread. A failure also clears the cached records, so the next init downloads again.
 */
package com.tencent.dynamicso;

import android.content.Context;

import com.android.linkboost.multi.DynamicSoPlugin;
import com.android.linkboost.multi.MpAccClient;
import com.android.linkboost.multi.log.MpAccLog;

public class TXDynamicSoPlugin implements DynamicSoPlugin {

    public static final String TAG = "TXDynamicSoPlugin";
    private final Context mContext;
    private final SoLoader mSoLoader;
    private LoadListener mLoadListener;

    private final LoadListener mInnerLoadListener;

    public TXDynamicSoPlugin(Context ctx) {
        mSoLoader = new SoLoader(ctx, MpAccClient.getSdkVersion());
        mContext = ctx;
        mInnerLoadListener = new InnerLoadListener();
        mSoLoader.setLoadListener(mInnerLoadListener);
    }

    @Override
    public void init(final LoadListener listener) {
        mLoadListener = listener;
        new Thread(() -> {
            // A fresh download is loaded from the loader's own soPath; otherwise the recorded path
            // and name are loaded. A failed download goes through the inner listener, which
            // releases the loader's download guard.
            if (mSoLoader.needsDownload()) {
                if (mSoLoader.downloadSo()) {
                    MpAccLog.i(TAG, "loadSoDynamically: download successful");
                    mSoLoader.loadDownloadedSo();
                } else {
                    mInnerLoadListener.failure("loadSoDynamically: Download failed");
                }
            } else {
                MpAccLog.i(TAG, "The so file already exists and can be loaded dynamically directly");
                mSoLoader.loadSoFromPath(DynamicSoPrefs.getSoPath(mContext), DynamicSoPrefs.getSoName(mContext));
            }
        }).start();
    }

    /**
     * Loads the recorded library synchronously on the caller's thread, with no download check.
     */
    public void loadLibrary() {
        mSoLoader.loadSoFromPath(DynamicSoPrefs.getSoPath(mContext), DynamicSoPrefs.getSoName(mContext));
    }

    public class InnerLoadListener implements LoadListener {

        @Override
        public void success() {
            // 0: not loading
            mSoLoader.setLoadState(0);
            MpAccLog.i(TAG, "loadSoDynamically success");

            if (mLoadListener != null) {
                mLoadListener.success();
            }
        }

        @Override
        public void failure(String msg) {
            MpAccLog.e(TAG, "loadSoDynamically failure: " + msg);

            // 出现错误后，缓存配置信息设置为空
            mSoLoader.clearCacheConfig();
            // 出现错误后，重置加载状态
            mSoLoader.setLoadState(0);

            if (mLoadListener != null) {
                mLoadListener.failure(msg);
            }
        }
    }
}
