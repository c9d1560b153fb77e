package com.tencent.dynamicso;

import android.content.Context;

import com.android.linkboost.multi.DynamicSoPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the host SDK's part under Robolectric, against the config server that the README starts.
 * Not part of the default test run: mvn -B -q test -Dtest=DynamicSoExample -Ddynamicso.config.url=...
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicSoExample {
    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // first start: asks the server, downloads and loads
        init(new TXDynamicSoPlugin(context));
        // later start: loads the saved file
        init(new TXDynamicSoPlugin(context));
    }

    private static void init(TXDynamicSoPlugin plugin) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        plugin.init(new DynamicSoPlugin.LoadListener() {
            @Override
            public void success() {
                System.out.println("success");
                done.countDown();
            }

            @Override
            public void failure(String msg) {
                System.out.println("failure: " + msg);
                done.countDown();
            }
        });
        done.await(60, TimeUnit.SECONDS);
    }
}
