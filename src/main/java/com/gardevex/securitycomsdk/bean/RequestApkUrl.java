/*
 * Models the decrypted JSON of the upgrade response as a Gson model: a result code and a data
 * object with the APK's URL, MD5, size and version code.
 */
package com.gardevex.securitycomsdk.bean;

/**
 * 升级接口解密后的 JSON (Gson 模型)
 */
public class RequestApkUrl {
    public int code;
    public DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        public String apkUrl;
        public String apkMd5;
        /**
         * Size and version code stay strings as the JSON gives them, so they need parsing before
         * they can fill LatestApkInfo's long fields.
         */
        public String apkSize;
        public String versionCode;

        public String getApkUrl() {
            return apkUrl;
        }

        public String getApkMd5() {
            return apkMd5;
        }

        public String getApkSize() {
            return apkSize;
        }

        public String getVersionCode() {
            return versionCode;
        }
    }
}
