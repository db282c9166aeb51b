/*
 * Computes a file's MD5 and returns it Base64-encoded without line wraps, the form downloadApk
 * compares with the server value. Every failure returns null. The file is read in 1024-byte
 * chunks, so memory use does not grow with file size.
 */
package security.sdk;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class FileMd5Utils {

    public static String computeFileMd5(File file) {

        if (file == null) {
            Logger.logError("getFileMD5 fail, file is null");
            return null;
        }
        if (!file.isFile()) {
            Logger.logError("getFileMD5 fail, bad file");
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getFileMD5 exception: " + e.toString());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.logError("getFileMD5 close exception: " + e.toString());
                }
            }
        }
        // digest is non-null whenever the try block finished, because a failing getInstance exits
        // through the catch. The 16-byte MD5 becomes 24 Base64 characters.
        if (digest != null) {
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } else {
            return null;
        }
    }
}
