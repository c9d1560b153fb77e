/*
 * Puts a directory at the front of the native library search path of a class loader by writing
 * platform-internal fields through reflection, choosing the field layout by API level.
 * installByApiLevel picks one of four nested installers, and on the two newest layouts it falls
 * back to the next-older one if reflection throws. Each installer removes an existing copy of the
 * directory before putting it first, so repeated installs do not duplicate it. Fields and methods
 * are looked up through ReflectionUtils, so a missing one surfaces as a thrown exception.
 */
package com.tencent.dynamicso;

import static com.tencent.dynamicso.ReflectionUtils.findField;
import static com.tencent.dynamicso.ReflectionUtils.findMethod;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LibraryPathInstaller {
    public static void installByApiLevel(ClassLoader classLoader,
                                         File nativeLibraryDir) throws Throwable {
        // A null or missing directory is only logged, and the method returns normally, like a
        // success.
        if (nativeLibraryDir == null || !nativeLibraryDir.exists()) {
            Log.e("LoadLibrary", "installNativeLibraryPath, folder is illegal");
            return;
        }
        // API 25 preview builds (PREVIEW_SDK_INT non-zero) and every level above 25 use the
        // one-argument makePathElements layout. For example, SDK_INT 25 with PREVIEW_SDK_INT 0
        // fails this test and takes the API 23 branch instead.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && Build.VERSION.PREVIEW_SDK_INT != 0
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            try {
                NativePathElementsInstaller.install(classLoader, nativeLibraryDir);
            } catch (Throwable t) {
                Log.e(
                        "LoadLibrary",
                        String.format(
                                "installNativeLibraryPath, v25 fail, sdk: %d, error: %s, try to fallback to V23",
                                Build.VERSION.SDK_INT, t.getMessage()));
                // The fallback call sits outside any try, so if it also fails, its exception
                // propagates to the caller.
                PathElementsWithListInstaller.install(classLoader, nativeLibraryDir);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PathElementsWithListInstaller.install(classLoader, nativeLibraryDir);
            } catch (Throwable t) {
                Log.e(
                        "LoadLibrary",
                        String.format(
                                "installNativeLibraryPath, v23 fail, sdk: %d, error: %s, try to fallback to V14",
                                Build.VERSION.SDK_INT, t.getMessage()));
                NativeDirsArrayInstaller.install(classLoader, nativeLibraryDir);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            NativeDirsArrayInstaller.install(classLoader, nativeLibraryDir);
        } else {
            LibPathInstaller.install(classLoader, nativeLibraryDir);
        }
    }

    /**
     * Serves the layout where pathList keeps Lists of app and system native directories, and the
     * searched elements are rebuilt by makePathElements(List).
     */
    public static final class NativePathElementsInstaller {
        public static void updatePathElementsV25(ClassLoader classLoader,
                                                 File nativeLibSearchDir) throws Throwable {
            // pathList is the loader's internal path holder; the remaining fields and the method
            // are looked up on its class.
            Object dexPathList = findField(classLoader, "pathList").get(classLoader);
            List<File> nativeLibraryDirectories =
                    (List<File>) findField(dexPathList, "nativeLibraryDirectories").get(dexPathList);
            // A null list is replaced locally so the merge below still works; only the rebuilt
            // element array is written back to pathList.
            if (nativeLibraryDirectories == null) {
                nativeLibraryDirectories = new ArrayList<>(2);
            }

            // The list is the loader's own object, so this edit changes it in place. Only the
            // first equal entry is removed, then the directory is reinserted at index 0: for
            // example, [a, d, b] with d gives [d, a, b].
            for (Iterator<File> iterator = nativeLibraryDirectories.iterator(); iterator.hasNext(); ) {
                File directory = iterator.next();
                if (nativeLibSearchDir.equals(directory)) {
                    iterator.remove();
                    break;
                }
            }
            nativeLibraryDirectories.add(0, nativeLibSearchDir);

            List<File> systemNativeLibraryDirectories =
                    (List<File>)
                            findField(dexPathList, "systemNativeLibraryDirectories").get(dexPathList);
            if (systemNativeLibraryDirectories == null) {
                systemNativeLibraryDirectories = new ArrayList<>(2);
            }

            // App directories precede system ones in the merged list, so the new directory is
            // searched before everything else.
            List<File> total =
                    new ArrayList<>(
                            nativeLibraryDirectories.size() + systemNativeLibraryDirectories.size() + 1);

            total.addAll(nativeLibraryDirectories);
            total.addAll(systemNativeLibraryDirectories);

            final Method makePathElements =
                    findMethod(dexPathList, "makePathElements", List.class);

            final Object[] elements = (Object[]) makePathElements.invoke(dexPathList, total);

            final Field nativeLibraryPathElementsField =
                    findField(dexPathList, "nativeLibraryPathElements");
            // Storing the rebuilt array in nativeLibraryPathElements is what changes the search
            // order; the list edits above only feed it.
            nativeLibraryPathElementsField.set(dexPathList, elements);
        }

        public static void install(ClassLoader dalvikClassLoader,
                                   File nativeLibDir) throws Throwable {
            updatePathElementsV25(dalvikClassLoader, nativeLibDir);
        }
    }

    /**
     * Performs the same merge as the V25 installer, for the layout whose makePathElements also
     * takes a File and a list that collects IOExceptions.
     */
    public static final class PathElementsWithListInstaller {
        public static void updatePathElementsV23(ClassLoader classLoader,
                                                 File nativeLibSearchDir) throws Throwable {
            Object dexPathList = findField(classLoader, "pathList").get(classLoader);
            List<File> nativeLibraryDirectories =
                    (List<File>) findField(dexPathList, "nativeLibraryDirectories").get(dexPathList);
            if (nativeLibraryDirectories == null) {
                nativeLibraryDirectories = new ArrayList<>(2);
            }

            for (Iterator<File> iterator = nativeLibraryDirectories.iterator(); iterator.hasNext(); ) {
                File directory = iterator.next();
                if (nativeLibSearchDir.equals(directory)) {
                    iterator.remove();
                    break;
                }
            }
            nativeLibraryDirectories.add(0, nativeLibSearchDir);

            List<File> systemNativeLibraryDirectories =
                    (List<File>)
                            findField(dexPathList, "systemNativeLibraryDirectories").get(dexPathList);
            if (systemNativeLibraryDirectories == null) {
                systemNativeLibraryDirectories = new ArrayList<>(2);
            }

            List<File> total =
                    new ArrayList<>(
                            nativeLibraryDirectories.size() + systemNativeLibraryDirectories.size() + 1);

            total.addAll(nativeLibraryDirectories);
            total.addAll(systemNativeLibraryDirectories);

            final Method makePathElements =
                    findMethod(dexPathList, "makePathElements", List.class, File.class, List.class);

            final List<IOException> suppressedExceptions = new ArrayList<>();

            // null is passed for the File argument. IOExceptions raised while building elements
            // are collected in suppressedExceptions, which is not read afterwards.
            final Object[] elements =
                    (Object[]) makePathElements.invoke(dexPathList, total, null, suppressedExceptions);

            final Field nativeLibraryPathElementsField =
                    findField(dexPathList, "nativeLibraryPathElements");
            nativeLibraryPathElementsField.set(dexPathList, elements);
        }

        public static void install(ClassLoader dalvikClassLoader,
                                   File nativeLibSearchDir) throws Throwable {
            updatePathElementsV23(dalvikClassLoader, nativeLibSearchDir);
        }
    }

    /**
     * Serves the layout where nativeLibraryDirectories is a File array; a new array is built and
     * stored because arrays cannot grow.
     */
    public static final class NativeDirsArrayInstaller {
        public static void updateNativeDirectories(ClassLoader classLoader,
                                                   File nativeLibSearchDir) throws Throwable {
            Object dexPathList = findField(classLoader, "pathList").get(classLoader);
            final Field nativeLibraryDirectoriesField =
                    findField(dexPathList, "nativeLibraryDirectories");

            final File[] nativeLibraryDirectories =
                    (File[]) nativeLibraryDirectoriesField.get(dexPathList);

            // The new directory goes first and every equal entry, not only the first, is dropped:
            // for example, [a, d, b] with d gives [d, a, b].
            final List<File> directories = new ArrayList<>(nativeLibraryDirectories.length + 1);
            // new search dir
            directories.add(nativeLibSearchDir);

            for (final File directory : nativeLibraryDirectories) {
                if (!nativeLibSearchDir.equals(directory)) {
                    directories.add(directory);
                }
            }

            nativeLibraryDirectoriesField.set(dexPathList, directories.toArray(new File[0]));
        }

        public static void install(ClassLoader dalvikClassLoader,
                                   File nativeLibSearchDir) throws Throwable {
            updateNativeDirectories(dalvikClassLoader, nativeLibSearchDir);
        }
    }

    /**
     * Serves the oldest layout, where the class loader itself keeps a colon-joined libPath string
     * and a libraryPathElements list; both are updated.
     */
    public static final class LibPathInstaller {
        public static void updateLibraryPaths(ClassLoader classLoader,
                                              File nativeLibSearchDir) throws Throwable {
            // put the new directory in front of the existing libPath entries
            final String path = nativeLibSearchDir.getPath();

            final Field libPathField = findField(classLoader, "libPath");
            String libPathString = (String) libPathField.get(classLoader);

            // With libPath "/a:/new:/b" and path "/new", the builder below yields "/new:/a:/b".
            final String[] libPaths = libPathString.split(":");

            final StringBuilder builder = new StringBuilder(path);

            for (final String libPath : libPaths) {
                if (libPath != null) {
                    if (!path.equals(libPath)) {
                        builder.append(':').append(libPath);
                    }
                }
            }
            libPathField.set(classLoader, builder.toString());

            // add path to libraryPathElements
            final Field libraryPathElementsField = findField(classLoader, "libraryPathElements");
            final List<String> libraryPathElements =
                    (List<String>) libraryPathElementsField.get(classLoader);

            // The list is edited in place, removing only its first equal entry before the path
            // goes to index 0; the set call writes back that same list object.
            for (Iterator<String> iterator = libraryPathElements.iterator(); iterator.hasNext(); ) {
                String directory = iterator.next();
                if (path.equals(directory)) {
                    iterator.remove();
                    break;
                }
            }
            libraryPathElements.add(0, path);
            libraryPathElementsField.set(classLoader, libraryPathElements);
        }

        public static void install(ClassLoader dalvikClassLoader,
                                   File nativeLibSearchDir) throws Throwable {
            updateLibraryPaths(dalvikClassLoader, nativeLibSearchDir);
        }
    }
}
