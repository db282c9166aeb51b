/*
 * Stand-in for the analytics SDK com.transsion.ga.AthenaAnalytics, which no registry serves. It has
 * only the calls the SecurityCom SDK makes, and it logs each event instead of uploading it.
 */
package com.transsion.ga;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AthenaAnalytics {
    public static final String TAG = "AthenaAnalytics";
    public static String appName;
    public static int appId;
    public static boolean test;

    public static void init(Context context, String appName, int appId, boolean debug, boolean upload) {
        AthenaAnalytics.appName = appName;
        AthenaAnalytics.appId = appId;
    }

    public static void setTest(boolean test) {
        AthenaAnalytics.test = test;
    }

    public static void track(String event, Bundle data) {
        Log.i(TAG, appName + "/" + appId + (test ? " (test) " : " ") + event + " " + data);
    }
}
