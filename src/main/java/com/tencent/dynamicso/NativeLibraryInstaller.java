/*
 * Runs the API-level path installer on the context's class loader, printing any Throwable so it
 * never reaches the caller.
 */
package com.tencent.dynamicso;

import android.content.Context;

import java.io.File;

public class NativeLibraryInstaller {
    public static void install(Context context, File nativeLibraryDir) {
        try {
            LibraryPathInstaller.installByApiLevel(context.getClassLoader(), nativeLibraryDir);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
