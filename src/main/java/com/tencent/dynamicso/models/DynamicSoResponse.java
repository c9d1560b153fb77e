/*
 * Response that Gson fills from JSON: an integer code plus a nested Data object with an enable
 * flag, an md5, a file name and a presigned URL. Fields are set reflectively by Gson and read back
 * through getters; fileName has no getter and shows up only in toString.
 */
package com.tencent.dynamicso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DynamicSoResponse {

    @SerializedName("code")
    @Expose
    private int code;

    /**
     * Stays null when the JSON has no "data" key, so check getData() before calling its getters.
     */
    @SerializedName("data")
    @Expose
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DynamicSoResponse{" +
                "code=" + code +
                ", data=" + data +
                '}';
    }

    public static class Data {
        /**
         * Defaults to false when the key is absent from the JSON.
         */
        @SerializedName("enable")
        @Expose
        private boolean enable;

        @SerializedName("md5")
        @Expose
        private String md5;

        @SerializedName("file_name")
        @Expose
        private String fileName;

        /**
         * The JSON key comes from SerializedName, so the capitalized field name has no effect on
         * parsing.
         */
        @SerializedName("presigned_url")
        @Expose
        private String PresignedURL;

        public boolean getEnable() {
            return enable;
        }

        public String getMd5() {
            return md5;
        }

        public String getPresignedURL() {
            return PresignedURL;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "enable=" + enable +
                    ", md5='" + md5 + '\'' +
                    ", fileName='" + fileName + '\'' +
                    ", PresignedURL='" + PresignedURL + '\'' +
                    '}';
        }
    }
}
