/*
 * Fetches, verifies, caches and loads one native library file. downloadSo posts the CPU ABI and
 * SDK version as JSON to a config endpoint to get a download URL and an MD5. It streams the file
 * into the private libs/<abi> directory and records path, name, MD5 and version through
 * DynamicSoPrefs only when the file's MD5 matches. needsDownload compares those records with the
 * current version and the file on disk. loadSoFromPath adds the directory to the class loader's
 * native search path, calls System.load and reports to the listener. loadState stops concurrent
 * downloads and is reset only through setLoadState.
 */
package com.tencent.dynamicso;

import android.content.Context;
import android.text.TextUtils;

import com.android.linkboost.multi.DynamicSoPlugin;
import com.android.linkboost.multi.log.MpAccLog;
import com.google.gson.Gson;
import com.tencent.dynamicso.models.DynamicSoRequest;
import com.tencent.dynamicso.models.DynamicSoResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @brief so 文件动态加载
 */
public class SoLoader {
    /**
     * Set by prepareSoFile during a download and read by loadDownloadedSo, so loadDownloadedSo
     * needs a download earlier in this same instance.
     */
    public String soPath;
    /**
     * The same name is used for the written file and for the name recorded in preferences.
     */
    public String soName = "libgojni.so";
    public final Context context;
    public final String sdkVersion;

    // 0: not loading, 1: loading
    public final AtomicInteger loadState;

    /**
     * Receives load results and file-creation failures; every call is guarded by a null check, so
     * with no listener the results are only logged.
     */
    public DynamicSoPlugin.LoadListener listener;

    public SoLoader(final Context context, final String sdkVersion) {
        this.context = context;
        this.sdkVersion = sdkVersion;
        this.loadState = new AtomicInteger(0);

        MpAccLog.i("SoLoader", "sdkVersion: " + sdkVersion);
    }

    public void setLoadListener(DynamicSoPlugin.LoadListener listener) {
        this.listener = listener;
    }

    /**
     * 加载下载好的 so
     */
    public void loadDownloadedSo() {
        loadSoFromPath(this.soPath, this.soName);
    }

    /**
     * 从 so 文件路径加载 so
     * @param soPath so 文件路径
     */
    public void loadSoFromPath(String soPath, String name) {
        // When a listener is set, an empty path is reported as a failure and no load is attempted.
        if (TextUtils.isEmpty(soPath)) {
            String errorMessage = "loadSoDynamically: Invalid so file path";

            MpAccLog.e("SoLoader", errorMessage);
            if (listener != null) {
                listener.failure(errorMessage);
                return;
            }
        }

        // success or failure is delivered on the calling thread; the cause of a failed load is
        // only printed inside loadSoFile.
        boolean loadSuccess = loadSoFile(soPath, name);

        if (loadSuccess) {
            MpAccLog.i("SoLoader", "loadSoDynamically: Dynamically loaded so file successfully");
            if (listener != null) {
                listener.success();
            }
        }else {
            if (listener != null) {
                listener.failure("loadSoDynamically:loadSoFile fail");
            }
        }
    }

    public DynamicSoResponse postConfigRequest(DynamicSoRequest dynamicSoRequest) {
        DynamicSoResponse dynamicSoResponse = null;
        HttpURLConnection connection = null;
        try {
            // 创建 GSON 实例
            Gson gson = new Gson();
            // 使用 GSON 将对象转换为 JSON 字符串
            String json = gson.toJson(dynamicSoRequest);

            // The dynamicso.config.url system property overrides the built-in default endpoint.
            URL url = new URL(System.getProperty("dynamicso.config.url", "https://sdk-config.example/mp/getSdkPackage"));

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "keep-Alive");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.connect();

            OutputStream os = connection.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.flush();
            // The whole JSON body is written and the stream closed before getResponseCode, which
            // completes the request and waits for the reply.
            os.close();

            int responseCode = connection.getResponseCode();
            MpAccLog.i("SoLoader", "getDynamicSoResponse responseCode = " + responseCode);

            // Any status other than 200 leaves the result null, as does any exception, so callers
            // get null for both server and transport errors.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                // 用BufferedReader按UTF-8解码服务器响应
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder buffer = new StringBuilder();
                int ch;
                // Reads one decoded char at a time until end of stream; the InputStreamReader does
                // the UTF-8 decoding.
                while ((ch = reader.read()) != -1) {
                    buffer.append((char) ch);
                }
                in.close();

                // 处理服务器响应的数据
                String result = buffer.toString();

                // Malformed JSON makes Gson throw; the catch below then leaves the result null.
                dynamicSoResponse = gson.fromJson(result, DynamicSoResponse.class);

                MpAccLog.i("SoLoader", "getDynamicSoResponse: " + dynamicSoResponse);
            }

            connection.disconnect();
        }catch (Exception e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return dynamicSoResponse;
    }

    public final DynamicSoResponse requestDynamicSoConfig() {
        DynamicSoRequest request = new DynamicSoRequest();
        // Both fields of this request are serialised to JSON by Gson in postConfigRequest.
        request.setCpuArch(SoUtils.getCpuArchType());
        request.setSdkVersion(sdkVersion);
        MpAccLog.i("SoLoader", "getDynamicSoConfig: " + request);

        return postConfigRequest(request);
    }

    public boolean downloadSo() {
        boolean result = false;
        InputStream inputStream;
        InputStream bufferedIn;
        HttpURLConnection connection = null;
        try {
            // The state goes from 0 to 1 here, and no path in this method sets it back. The caller
            // must call setLoadState(0) afterwards, as the plugin's inner listener does.
            if (!loadState.compareAndSet(0, 1)) {
                MpAccLog.w("SoLoader", "The so file is being dynamically loaded and called repeatedly!");
                return false;
            }

            DynamicSoResponse dynamicSoResponse = requestDynamicSoConfig();

            // This early return and the three after it yield false without calling the listener;
            // the caller decides how to report it.
            if (dynamicSoResponse == null) {
                MpAccLog.e("SoLoader", "Invalid configuration parameter:dynamicSoResponse");
                return false;
            }

            if (dynamicSoResponse.getCode() != 0) {
                MpAccLog.e("SoLoader", "getDynamicSoConfig: code error");
                return false;
            }

            DynamicSoResponse.Data responseData = dynamicSoResponse.getData();
            if (responseData == null) {
                MpAccLog.e("SoLoader", "Invalid configuration parameter:dynamicSoResponse:DynamicSoResponse.Data");
                return false;
            }

            if (!responseData.getEnable()) {
                MpAccLog.e("SoLoader", "getDynamicSoConfig: so configuration enable switch is not turned on");
                return false;
            }

            // 获取下载地址
            String presignedURL = responseData.getPresignedURL();
            // The ABI names the subdirectory under libs, for example libs/armeabi-v7a; an empty
            // value falls back to arm64-v8a below.
            String parentDir = SoUtils.getCpuArchType();
            
            MpAccLog.i("SoLoader", "parentDir: " + parentDir);
            if (TextUtils.isEmpty(parentDir)) {
                parentDir = "arm64-v8a";
            }

            // prepareSoFile also sets this.soPath, which is recorded in preferences below and read
            // by loadDownloadedSo.
            File soFilePath = prepareSoFile(parentDir);
            if (soFilePath == null && listener != null) {
                listener.failure("Failed to create so file");
                return false;
            }

            URL url = new URL(presignedURL);

            connection = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set; reads use the connection's default timeout.
            connection.setConnectTimeout(4 * 1000);
            connection.setDoInput(true);
            // 设置传入的model格式
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestMethod("GET");
            // 建立连接，也可以不用
            connection.connect();

            int resultCode = connection.getResponseCode();
            MpAccLog.i("SoLoader", "httpsDown: " + resultCode + " ResponseMessage:" + connection.getResponseMessage());
            if (resultCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                // The file is opened without append, so a library left by an earlier download is
                // overwritten from the start; 1 KB chunks are copied until read returns -1.
                try (FileOutputStream out = new FileOutputStream(soFilePath)) {
                    bufferedIn = new BufferedInputStream(inputStream);
                    int len;
                    byte[] buf = new byte[1024];
                    while ((len = bufferedIn.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }

                inputStream.close();
                bufferedIn.close();
                connection.disconnect();

                String configMd5 = responseData.getMd5();
                String fileMd5 = SoUtils.computeFileMd5(soFilePath);

                MpAccLog.i("SoLoader", "httpsDown: config md5:" + configMd5 + " file md5:" + fileMd5);
                // Preferences are written only when the written file's MD5 matches the config's.
                // SoUtils produces lowercase hex and equals is case-sensitive. On a mismatch the
                // file stays on disk and the method returns false.
                if (configMd5.equals(fileMd5)) {
                    // so 文件校验成功，保存配置信息
                    DynamicSoPrefs.setSoPath(context, this.soPath);
                    DynamicSoPrefs.setMd5(context, responseData.getMd5());
                    DynamicSoPrefs.setSdkVersion(context, this.sdkVersion);
                    DynamicSoPrefs.setSoName(context, this.soName);
                    result = true;
                }else {
                    MpAccLog.e("SoLoader", "httpsDown: md5 value does not match");
                }
            } else {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    public boolean needsDownload() {
        // The result is true on any of these: no recorded version, a different version, a file
        // that is missing or unreadable (null MD5), an MD5 that differs from the recorded one, or
        // an exception. It is false only when the file's MD5 equals the recorded one for the same
        // version.
        boolean result = false;

        try {
            // 获取旧的sdkVersion
            String oldVersion = DynamicSoPrefs.getSdkVersion(context);
            if(TextUtils.isEmpty(oldVersion)) {
                MpAccLog.i("SoLoader", "isNeedPullConfig: Empty configuration ，will pull the latest configuration");
                result = true;
                return result;
            }

            MpAccLog.i("SoLoader", "isNeedDownloadSoFile: oldVersion:" + oldVersion + " sdkVersion:" + sdkVersion);
            if (!oldVersion.equals(sdkVersion)) {
                result = true;
            }else {
                String filePath = DynamicSoPrefs.getSoPath(context);
                String fileName = DynamicSoPrefs.getSoName(context);
                // Empty recorded path and name point at no regular file, so computeFileMd5 returns
                // null and result becomes true.
                File file = new File(filePath, fileName);
                String fileMd5 = SoUtils.computeFileMd5(file);
                String md5 = DynamicSoPrefs.getMd5(context);
                MpAccLog.i("SoLoader", "isNeedDownloadSoFile: file md5:" + fileMd5 + " sp md5:" + md5);
                if(TextUtils.isEmpty(fileMd5)) {
                    result = true;
                }else if (fileMd5.equals(md5)) {
                    result = false;
                }else {
                    result = true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            result = true;
        }
        return result;
    }

    /**
     * Clears version, path and MD5 but keeps the file name; the empty version alone makes the next
     * needsDownload ask for a download.
     */
    public void clearCacheConfig() {
        MpAccLog.i("SoLoader", "clearCacheConfig");
        DynamicSoPrefs.setSdkVersion(context, "");
        DynamicSoPrefs.setSoPath(context, "");
        DynamicSoPrefs.setMd5(context, "");
    }

    public void setLoadState(int state) {
        this.loadState.set(state);
    }

    /**
     * Puts the directory on the class loader's native search path, then loads the file by absolute
     * path. An install failure is printed inside NativeLibraryInstaller and does not stop
     * System.load.
     */
    public final boolean loadSoFile(String soPath, String name) {
        boolean loadSuccess = false;
        try {
            File soDir = new File(soPath);
            NativeLibraryInstaller.install(context, soDir);
            File soFilePath = new File(soPath, name);
            MpAccLog.i("SoLoader", "loadSoFile:" + soFilePath.getPath());
            System.load(soFilePath.getPath());
            loadSuccess = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return loadSuccess;
    }

    public final File prepareSoFile(String parentDir) {
        // <app data>/app_libs/<abi>/<so name>
        File soDir = context.getDir("libs", Context.MODE_PRIVATE);
        File soPathDir = new File(soDir, parentDir);
        this.soPath = soPathDir.getPath();

        if (!soPathDir.exists()) {
            // If the directory cannot be created, createNewFile below throws IOException, which is
            // reported to the listener.
            soPathDir.mkdirs();
        }

        File soFilePath = new File(soPath, soName);
        if (!soFilePath.exists()) {
            try {
                // An existing file is kept here; downloadSo truncates it when writing.
                soFilePath.createNewFile();
            } catch (IOException e) {
                if (listener != null) {
                    listener.failure("loadSoDynamically: File creation exception:" + e.getMessage());
                    return null;
                }
            }
        }

        return soFilePath;
    }
}
