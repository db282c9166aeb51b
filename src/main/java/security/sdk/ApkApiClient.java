/*
 * Builds the encrypted query for the newest package and decodes the reply. buildRequestInfo picks
 * a host and RSA public key by environment and makes a fresh AES key and IV on every call. It
 * AES-encrypts a small JSON device description, RSA-encrypts the key and IV, and joins the three
 * parts with "@#" into the POST body. The returned RequestInfo carries the URL, body, AES key, IV
 * and public key, and parseLatestApkInfo needs that same object to decrypt the reply and check its
 * signature. Both methods return null on failure instead of throwing.
 */
package security.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.bean.LatestApkInfo;
import com.gardevex.securitycomsdk.bean.RequestApkUrl;
import com.gardevex.securitycomsdk.bean.RequestInfo;
import com.transsion.gslb.GslbSdk;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ApkApiClient {

    /**
     * The public key text is joined from a fixed prefix, a string resource and a fixed tail, so
     * the resource must hold exactly the middle piece for loadPublicKey to parse it. The same key
     * is used for the request and to verify the reply.
     */
    public static RequestInfo buildRequestInfo(@NonNull Context context, int env, String path, long localVersionCode) {
        int host;
        String pubKey;
        if (env == SecurityComManager.ENV_TEST) {
            host = R.string.scorpio_test_host;
            pubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ" +
                    context.getString(R.string.scorpio_test_rsa_public) +
                    "wtesTAJFbcjyiu5BUg+xt3uavFvy0cZ7xPwKdn6oVDN4BPglH/yCq1Ppm+Tv0YEZo/Y3iLgNUo34JL7RIXMmJ18QJUUvg8fmJMl3u3Pj59Q" +
                    "IDAQAB";
        } else {
            host = R.string.scorpio_formal_host;
            pubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ" +
                    context.getString(R.string.scorpio_formal_rsa_public) +
                    "vT2AKG8IzFbFSG1BvLRYY4AUQKlIuHq53U1+jtj0wghroPxEXqFAquoZ7H7LjN/xyO+F7qLBLsTXzSTZSHYTHL9SIt1LMg8wVn+NT9pjptAtw" +
                    "IDAQAB";
        }
        Resources resources = context.getResources();
        // The URL is the environment's host resource followed directly by path, with no separator
        // added.
        String requestUrl = resources.getString(host) + path;
        String model = Build.MODEL;
        String language = Locale.getDefault().getLanguage();

        // 构建json请求体
        JSONObject jsonObject = new JSONObject();
        String aesKey;
        String aesIvKey;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // 16 Base64 characters of 12 random bytes: 96 bits, where 16 hex characters held 64
            byte[] keyBytes = new byte[12];
            new SecureRandom().nextBytes(keyBytes);
            aesKey = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            // The IV is the first 16 of the 32 hex characters from generateAesKey. As ASCII these
            // are 16 bytes, the AES block size that CBC requires.
            aesIvKey = AesUtils.generateAesKey().substring(0, 16);
            // The key and IV are each RSA-encrypted with the same public key. Their plain values
            // go into the returned RequestInfo because the reply is decrypted with the same pair.
            String encryptAESKey = SecretCodec.encrypt(aesKey, SecretCodec.loadPublicKey(pubKey));
            String encryptAESIv = SecretCodec.encrypt(aesIvKey, SecretCodec.loadPublicKey(pubKey));

            jsonObject.put("model", model);
            jsonObject.put("lang", language);
            jsonObject.put("scVc", localVersionCode);
            // A null here means AesUtils caught an encryption error, so the method stops before
            // any body is written.
            String encryptJson = AesUtils.encrypt(aesKey, aesIvKey, String.valueOf(jsonObject));
            if (encryptJson == null) {
                Logger.logError("getRequestInfo fail, encrypt fail");
                return null;
            }

            // 消息体拼装
            outputStream.write(encryptJson.getBytes());
            // The body layout is AES ciphertext, "@#", the RSA-encrypted key, "@#", the
            // RSA-encrypted IV, written as raw bytes.
            outputStream.write("@#".getBytes());
            outputStream.write(encryptAESKey.getBytes());
            outputStream.write("@#".getBytes());
            outputStream.write(encryptAESIv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getRequestInfo exception: " + e.toString());
            return null;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), outputStream.toByteArray());
        String newUrl = requestUrl;
        // getDomain is called only on API 18 and above. On older devices, or when it returns an
        // empty string, the unmodified request URL is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 获取URL
            newUrl = GslbSdk.getDomain(requestUrl, true);
            Logger.logInfo("newUrl: " + newUrl);
            if (TextUtils.isEmpty(newUrl)) {
                newUrl = requestUrl;
            }
        }
        return new RequestInfo(newUrl, body, aesKey, aesIvKey, pubKey);
    }

    /**
     * Expects three "@#"-separated parts: the AES ciphertext of the JSON result, a value, and a
     * third part that decrypts with the public key to that value. A reply with fewer parts throws
     * ArrayIndexOutOfBoundsException, which the catch turns into a null return.
     */
    public static LatestApkInfo parseLatestApkInfo(String result, RequestInfo requestInfo) {
        LatestApkInfo resultApkInfo = null;

        try {
            // 解密响应
            String[] split = result.split("@#");
            String decryptContent = AesUtils.decrypt(requestInfo.getAesKey(), requestInfo.getAesIvKey(), split[0]);

            // 证书校验
            String sign = SecretCodec.decrypt(split[2], SecretCodec.loadPublicKey(requestInfo.getPubKey()));
            // The reply is accepted only when part three, decrypted with the public key, equals
            // part two and the AES content decrypted to non-empty text. Otherwise the result stays
            // null.
            if (sign.equals(split[1]) && !TextUtils.isEmpty(decryptContent)) {
                RequestApkUrl apkUrlBean = new Gson().fromJson(decryptContent, RequestApkUrl.class);

                // 解析结果
                int errorCode = apkUrlBean.getCode();
                // Only code 200 with a non-null data object yields a LatestApkInfo. Every other
                // outcome logs the problem and returns null.
                if (errorCode == 200) {
                    RequestApkUrl.DataBean dataBean = apkUrlBean.getData();
                    if (dataBean != null) {
                        String url = dataBean.getApkUrl();
                        String md5 = dataBean.getApkMd5();
                        String apkSize = dataBean.getApkSize();
                        String apkVersionCode = dataBean.getVersionCode();
                        long size = NumberUtils.parseLong(apkSize);
                        long versionCode = NumberUtils.parseLong(apkVersionCode);
                        resultApkInfo = new LatestApkInfo(url, md5, size, versionCode);
                    } else {
                        Logger.logError("getLatestApk data is null");
                    }
                } else {
                    Logger.logError("getLatestApk errorCode: " + errorCode);
                }
            } else {
                Logger.logError("cerfication error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getLatestApk exception: " + e.toString());
        }
        return resultApkInfo;
    }
}
