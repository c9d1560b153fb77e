/*
 * Request body that Gson maps to JSON with snake_case keys "sdk_version" and "cpu_arch". Callers
 * fill it through the setters, since there are no getters, and toString gives a readable form of
 * both values.
 */
package com.tencent.dynamicso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DynamicSoRequest {

    @SerializedName("sdk_version")
    @Expose
    private String sdkVersion;

    @SerializedName("cpu_arch")
    @Expose
    private String cpuArch;

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setCpuArch(String cpuArch) {
        this.cpuArch = cpuArch;
    }

    @Override
    public String toString() {
        return "DynamicSoRequest{" +
                "sdkVersion='" + sdkVersion + '\'' +
                ", cpuArch='" + cpuArch + '\'' +
                '}';
    }
}
