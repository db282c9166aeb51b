/*
 * AES helpers for the request protocol. encrypt and decrypt run AES in CBC mode with PKCS5
 * padding, use the platform-default bytes of the key and IV strings directly, and carry ciphertext
 * as Base64 text. generateAesKey draws a random 128-bit AES key and passes it through bytesToHex,
 * giving 32 uppercase hex characters that callers may cut down to an IV.
 */
package security.sdk;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * The key must be 16, 24 or 32 bytes and the IV exactly 16 bytes, or init throws. Every
     * exception is caught here, so the caller gets null instead of the declared exception.
     * Base64.DEFAULT wraps long output and ends it with a newline.
     */
    public static String encrypt(String sKey, String ivKey, String content) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(sKey.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(ivKey.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return Base64.encodeToString(cipher.doFinal(content.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirrors encrypt. Any failure, such as bad Base64, a wrong key or bad padding, returns an
     * empty string instead of null, and parseLatestApkInfo rejects that empty content.
     */
    public static String decrypt(String sKey, String ivKey, String content) throws Exception {
        try {
            // 根据指定算法AES自成密码器
            byte[] contentByte = Base64.decode(content.getBytes(), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // 初始化密码器，第一个参数为加密(Encrypt_mode)或者解密(Decrypt_mode)操作，第二个参数为使用的KEY
            SecretKeySpec key = new SecretKeySpec(sKey.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(ivKey.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // 获取解密内容
            byte[] result = cipher.doFinal(contentByte);

            return new String(result, "UTF-8");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return "";
    }

    public static String generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        SecretKey secretKey = keyGenerator.generateKey();
        byte[] keyBytes = secretKey.getEncoded();
        return bytesToHex(keyBytes);
    }

    /**
     * Each byte is masked with 0xFF so negative bytes map to 0–255, then padded to two digits:
     * byte 0x0A gives "a", becomes "0a", and is appended as "0A". An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer hexBuilder = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            hexBuilder.append(hex.toUpperCase());
        }
        return hexBuilder.toString();
    }
}
