/*
 * Thin wrappers over android.util.Log that put every message under one fixed tag, with one method
 * for each level from debug to error.
 */
package security.sdk;

import android.util.Log;

public class Logger {

    private static final String TAG = "SecurityComSDK_";

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logWarn(String msg) {
        Log.w(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
