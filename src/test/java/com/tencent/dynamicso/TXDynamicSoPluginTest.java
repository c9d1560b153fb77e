/*
 * Runs TXDynamicSoPlugin and SoLoader end to end against a local SdkConfigServer, which serves
 * packages from a temporary folder. Before each test, the server starts on a free port and the
 * dynamicso.config.url property points at it; after the test, both are undone. Libraries are built
 * with gcc, so loading runs on a real shared object. Each init call is awaited through the latch
 * of a Heard listener, which records "success" or "failure: " plus the message. The tests cover
 * the first download and its saved prefs, reuse once the server is gone, when a download is
 * needed, clearing of prefs on failure, and loadLibrary with nothing saved.
 */
package com.tencent.dynamicso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.linkboost.multi.DynamicSoPlugin;
import com.android.linkboost.multi.MpAccClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sdkconfig.SdkConfigServer;

@RunWith(RobolectricTestRunner.class)
public class TXDynamicSoPluginTest {
    /**
     * pointConfigAt sets this system property and tearDown clears it, so one test's URL cannot
     * reach the next test.
     */
    private static final String CONFIG_URL = "dynamicso.config.url";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private SdkConfigServer server;
    private File packages;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        packages = tmp.newFolder("packages");
        // Port 0 lets the system choose a free port, which getPort reads back. The packages folder
        // stays empty until a test writes a file, and until then the server answers with enable
        // false.
        server = new SdkConfigServer(0, packages);
        pointConfigAt(server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(CONFIG_URL);
    }

    @Test
    public void firstStartDownloadsAndSavesThenLaterStartAndLoadLibraryLoadWithoutTheServer() throws Exception {
        // Puts the library at packages/<sdk version>/<arch>/libgojni.so, the place the server
        // looks for a package.
        File library = buildLibrary(packageFile());

        assertEquals("success", init(new TXDynamicSoPlugin(context)));
        // The saved copy is expected in the app-private "libs" folder under an arch subfolder. The
        // prefs must record that folder, the file name, the SDK version and the MD5 of the served
        // file.
        File soDir = new File(context.getDir("libs", Context.MODE_PRIVATE), SoUtils.getCpuArchType());
        assertEquals(soDir.getPath(), DynamicSoPrefs.getSoPath(context));
        assertEquals("libgojni.so", DynamicSoPrefs.getSoName(context));
        assertEquals(MpAccClient.getSdkVersion(), DynamicSoPrefs.getSdkVersion(context));
        assertEquals(SoUtils.computeFileMd5(library), DynamicSoPrefs.getMd5(context));
        assertEquals(SoUtils.computeFileMd5(library), SoUtils.computeFileMd5(new File(soDir, "libgojni.so")));

        // With the server stopped, the new plugin can succeed only from the saved file. The result
        // is reset so that the check after loadLibrary proves a second report arrived. That check
        // assumes loadLibrary calls the listener before it returns.
        server.stop();
        TXDynamicSoPlugin later = new TXDynamicSoPlugin(context);
        Heard heard = start(later);
        assertEquals("success", heard.result);
        heard.result = null;
        later.loadLibrary();
        assertEquals("success", heard.result);
    }

    @Test
    public void needsDownloadUnlessTheSavedVersionAndFileMatch() throws Exception {
        SoLoader loader = new SoLoader(context, "1.0.0");
        assertTrue(loader.needsDownload());

        // Saving the version, folder, name and MD5 of a real file makes a download unneeded for
        // "1.0.0". A loader for "2.0.0" still needs one.
        File saved = buildLibrary(new File(tmp.newFolder("saved"), "libgojni.so"));
        DynamicSoPrefs.setSdkVersion(context, "1.0.0");
        DynamicSoPrefs.setSoPath(context, saved.getParent());
        DynamicSoPrefs.setSoName(context, saved.getName());
        DynamicSoPrefs.setMd5(context, SoUtils.computeFileMd5(saved));
        assertFalse(loader.needsDownload());
        assertTrue(new SoLoader(context, "2.0.0").needsDownload());

        // Appending one byte changes the file's MD5, so the saved hash no longer matches. After
        // that, deleting the file must also force a download.
        try (FileOutputStream out = new FileOutputStream(saved, true)) {
            out.write(0);
        }
        assertTrue(loader.needsDownload());
        assertTrue(saved.delete());
        assertTrue(loader.needsDownload());
    }

    @Test
    public void failuresClearTheSavedConfigAndALaterInitCanTryAgain() throws Exception {
        // These stale prefs are set while the server has no package. init must report "Download
        // failed" and reset the version, path and MD5 to empty strings.
        DynamicSoPrefs.setSdkVersion(context, "0.9.0");
        DynamicSoPrefs.setSoPath(context, "/old/path");
        DynamicSoPrefs.setMd5(context, "0123456789abcdef0123456789abcdef");
        TXDynamicSoPlugin plugin = new TXDynamicSoPlugin(context);

        assertEquals("failure: loadSoDynamically: Download failed", init(plugin));
        assertEquals("", DynamicSoPrefs.getSdkVersion(context));
        assertEquals("", DynamicSoPrefs.getSoPath(context));
        assertEquals("", DynamicSoPrefs.getMd5(context));

        // Binding a socket and then closing it gives a port with nothing listening, so the config
        // request cannot connect. Reusing the same plugin shows that init can run again after a
        // failure.
        try (ServerSocket closed = new ServerSocket(0)) {
            pointConfigAt(closed.getLocalPort());
        }
        assertEquals("failure: loadSoDynamically: Download failed", init(plugin));

        pointConfigAt(server.getPort());
        // A text file with the library's name downloads but does not load, which again clears the
        // saved version.
        File notALibrary = packageFile();
        Files.write(notALibrary.toPath(), "not a shared library".getBytes());
        assertEquals("failure: loadSoDynamically:loadSoFile fail", init(plugin));
        assertEquals("", DynamicSoPrefs.getSdkVersion(context));

        // Overwriting the same path with a real library lets a fourth init on the same plugin
        // succeed.
        buildLibrary(notALibrary);
        assertEquals("success", init(plugin));
    }

    @Test
    public void loadLibraryWithNothingSavedFails() throws Exception {
        TXDynamicSoPlugin plugin = new TXDynamicSoPlugin(context);
        // With nothing saved and no package served, init fails at the download. loadLibrary then
        // finds no saved path.
        Heard heard = start(plugin);
        assertEquals("failure: loadSoDynamically: Download failed", heard.result);
        plugin.loadLibrary();
        assertEquals("failure: loadSoDynamically: Invalid so file path", heard.result);
    }

    private static void pointConfigAt(int port) {
        System.setProperty(CONFIG_URL, "http://127.0.0.1:" + port + "/mp/getSdkPackage");
    }

    private File packageFile() {
        // Uses the same <version>/<arch> layout that the server reads. mkdirs is needed because
        // buildLibrary and Files.write do not create parent folders.
        File dir = new File(packages, MpAccClient.getSdkVersion() + "/" + SoUtils.getCpuArchType());
        dir.mkdirs();
        return new File(dir, "libgojni.so");
    }

    /** A shared library for this machine, as gcc makes it. */
    private static File buildLibrary(File target) throws Exception {
        // "-x c /dev/null" compiles empty C input into a shared object, so gcc must be on PATH. An
        // exit code of 0 is required.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-o", target.getPath(), "-x", "c", "/dev/null")
                .inheritIO().start();
        assertEquals(0, gcc.waitFor());
        return target;
    }

    /** Calls init as the host does and waits for the listener to hear of it. */
    private static Heard start(TXDynamicSoPlugin plugin) throws InterruptedException {
        Heard heard = new Heard();
        plugin.init(heard);
        // Fails with this message if neither callback arrives within 30 seconds.
        assertTrue("the listener heard nothing", heard.latch.await(30, TimeUnit.SECONDS));
        return heard;
    }

    private static String init(TXDynamicSoPlugin plugin) throws InterruptedException {
        return start(plugin).result;
    }

    /**
     * Each start call makes a new Heard, so its latch counts only that call's first report. result
     * is volatile, so a write from a callback thread is seen by the test thread.
     */
    private static class Heard implements DynamicSoPlugin.LoadListener {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile String result;

        @Override
        public void success() {
            result = "success";
            latch.countDown();
        }

        @Override
        public void failure(String msg) {
            result = "failure: " + msg;
            latch.countDown();
        }
    }
}
