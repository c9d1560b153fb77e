/*
 * Provides two helpers for the loader. The first returns the device's primary ABI string, read
 * from the ro.product.cpu.abi system property through reflection, with Build.CPU_ABI as a
 * fallback. The second returns a lowercase hexadecimal MD5 of a file's contents. computeFileMd5
 * returns null for a path that is not a regular file, and whenever reading or hashing fails.
 */
package com.tencent.dynamicso;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class SoUtils {
    private static final String TAG = "SoUtils";
    /**
     *          CPU 的指令集
     * "arm64-v8a"             arm64
     * "armeabi-v7a/armeabi"   arm32
     */
    public static String getCpuArchType() {
        String arch = "";
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
            // SystemProperties is a hidden platform class, so it is reached by reflection; get is
            // static, so the receiver passed to invoke is ignored.
            arch = (String) getMethod.invoke(systemPropertiesClass, "ro.product.cpu.abi");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //可能arch为空，所以采用Build.CPU_ABI
        if (TextUtils.isEmpty(arch)) {
            arch = Build.CPU_ABI;
        }

        Log.d(TAG, "getCpuArchType arch " + arch);

        return arch;
    }

    public static String computeFileMd5(File file) {
        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            try (FileInputStream in = new FileInputStream(file)) {
                // Only the len bytes actually read go into the digest, so a short final chunk is
                // hashed correctly.
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bytesToHex(digest.digest());
    }

    /**
     * bytesToHex方法
     *
     * @param bytes bytes数组
     * @return 字符串信息
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder md5str = new StringBuilder();
        // 把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            digital = bytes[i];
            // Java bytes are signed; adding 256 maps -128..-1 to 128..255, so -13 becomes 243 and
            // prints as f3.
            if (digital < 0) {
                digital += 256;
            }
            // A value below 16 gets a leading zero so each byte is exactly two hex digits (10
            // becomes 0a); a 16-byte MD5 gives 32 characters.
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }
}
