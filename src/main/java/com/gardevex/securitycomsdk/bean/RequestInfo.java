/*
 * Passes one request from building to response handling as an immutable value. All five fields are
 * final and set only in the constructor, so the keys kept for decrypting a response stay paired
 * with the request that produced it.
 */
package com.gardevex.securitycomsdk.bean;

import okhttp3.RequestBody;

/**
 * 一次升级接口请求: 地址、加密后的请求体, 以及解密响应所需的 AES key/iv 和 RSA 公钥
 */
public class RequestInfo {
    public final String url;
    public final RequestBody requestBody;
    public final String aesKey;
    public final String aesIvKey;
    public final String pubKey;

    public RequestInfo(String url, RequestBody requestBody, String aesKey, String aesIvKey, String pubKey) {
        this.url = url;
        this.requestBody = requestBody;
        this.aesKey = aesKey;
        this.aesIvKey = aesIvKey;
        this.pubKey = pubKey;
    }

    public String getUrl() {
        return url;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getAesIvKey() {
        return aesIvKey;
    }

    public String getPubKey() {
        return pubKey;
    }
}
