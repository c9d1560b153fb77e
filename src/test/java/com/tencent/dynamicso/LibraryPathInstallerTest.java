/*
 * Checks, under Robolectric, that LibraryPathInstaller puts a native-library folder ahead of the
 * folders already on a PathClassLoader. It expects the installer to add a folder only once, to
 * skip a folder that does not exist, and to let findLibrary resolve a short name to the file
 * there. It also checks that NativeLibraryInstaller.install on the application context returns
 * without throwing.
 */
package com.tencent.dynamicso;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import dalvik.system.PathClassLoader;

@RunWith(RobolectricTestRunner.class)
public class LibraryPathInstallerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installPutsTheFolderFirstOnceAndTheLoaderFindsTheLibrary() throws Throwable {
        File other = tmp.newFolder("other");
        File dir = tmp.newFolder("libs");
        File so = new File(dir, "libgojni.so");
        so.createNewFile();
        // An empty dex path and a null library path leave the two installed folders as the only
        // entries the assertion below expects.
        PathClassLoader loader = new PathClassLoader("", null, getClass().getClassLoader());

        LibraryPathInstaller.installByApiLevel(loader, other);
        // Installing dir a second time, and then installing a missing folder, must leave the list
        // unchanged: dir appears once, ahead of other.
        LibraryPathInstaller.installByApiLevel(loader, dir);
        LibraryPathInstaller.installByApiLevel(loader, dir);
        LibraryPathInstaller.installByApiLevel(loader, new File(dir, "missing"));

        assertEquals(so.getPath(), loader.findLibrary("gojni"));
        // pathList is a private field of BaseDexClassLoader, so it is read by reflection.
        Object pathList = ReflectionUtils.findField(loader, "pathList").get(loader);
        assertEquals(Arrays.asList(dir, other),
                ReflectionUtils.findField(pathList, "nativeLibraryDirectories").get(pathList));
    }

    @Test
    public void installOnALoaderWithoutPathListDoesNotThrow() throws Exception {
        // There is no assertion, so the test passes as long as install does not throw.
        NativeLibraryInstaller.install(RuntimeEnvironment.getApplication(), tmp.newFolder("libs"));
    }
}
