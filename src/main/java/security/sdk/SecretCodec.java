/*
 * Wraps the JCA for the SDK's short secrets. RSA public keys are decoded from base64 X.509 DER, an
 * AES key is derived from the appSecret, and encrypt and decrypt convert between UTF-8 text and
 * base64 ciphertext. The cipher in each case is chosen from the key's algorithm.
 */
package security.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA (the update server's keys) and AES (the appSecret's key) for short strings, as base64.
 */
public class SecretCodec {

    public static PublicKey loadPublicKey(String base64Key) throws Exception {
        byte[] der = Base64.decode(base64Key, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Key of the token that components below 1.0.0.4 encrypt with the appSecret: the first 16
     * bytes of the secret's SHA-256.
     */
    public static Key deriveKey(String appSecret) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(appSecret.getBytes(StandardCharsets.UTF_8));
        // Arrays.copyOf keeps the first 16 of the digest's 32 bytes, which gives a 128-bit AES
        // key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encrypt(String text, Key key) throws Exception {
        Cipher cipher = newCipher(key);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // NO_WRAP keeps the base64 on a single line. decrypt decodes with DEFAULT, which also
        // accepts unwrapped input.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String base64Text, Key key) throws Exception {
        Cipher cipher = newCipher(key);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(base64Text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    public static Cipher newCipher(Key key) throws Exception {
        // Any key whose algorithm is not RSA, such as the AES key from deriveKey, gets the AES
        // cipher. Both transformations use ECB with padding, so init is given no IV.
        return Cipher.getInstance("RSA".equals(key.getAlgorithm()) ? "RSA/ECB/PKCS1Padding" : "AES/ECB/PKCS5Padding");
    }
}
