package security.sdk;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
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
        FileInputStream in;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getFileMD5 exception: " + e.toString());
        }
        if (digest != null) {
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } else {
            return null;
        }
    }
}
