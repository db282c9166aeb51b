/*
 * Forwards SDK events to the analytics SDK under the lower-case name of the enum constant, e.g.
 * SDK_GET_LATEST_APK is tracked as sdk_get_latest_apk.
 */
package security.sdk;

import android.os.Bundle;

import com.transsion.ga.AthenaAnalytics;

import java.util.Locale;

/**
 * Hands the SDK's events to the analytics SDK.
 */
public class AthenaReporter {

    public enum AnalyticsEvent {
        SDK_INIT,
        SDK_REGISTER,
        SDK_REGISTER_EASILY,
        SDK_GET_STATUS,
        SDK_GET_LOCK_REASON,
        SDK_GET_DEVICE_TAG,
        SDK_GET_DEVICE_LOCK_INFO,
        SDK_VERSION,
        SDK_SYNC_SERVER_DATA,
        SDK_REQUEST_PERMISSION,
        SDK_REQUEST_PRIVACY_POLICY,
        SDK_DISABLED,
        SDK_DOWNLOAD_COMP,
        SDK_DOWNLOAD_AND_INSTALL,
        SDK_GET_LATEST_APK,
        SDK_RELEASE
    }

    public static void report(AnalyticsEvent event, Bundle bundle) {
        // Locale.ROOT keeps the lower-cased event names the same whatever language the device
        // uses.
        AthenaAnalytics.track(event.name().toLowerCase(Locale.ROOT), bundle);
    }
}
