/*
 * Connects a host app to an on-device security service and exposes that service's operations
 * through the SDK manager API. The security service is reached over a bound Android service; a few
 * operations use HTTP and package-manager checks instead. init first checks its arguments. It then
 * checks that the server package is installed, enabled, a system app and in an accepted version
 * range, and that a network is available. Only then does it bind; ServiceBinder.onServiceConnected
 * stores the binder and fetchToken obtains the token that status, register, activate, sync, device
 * tag and lock-info calls all require. Results reach caller listeners on the main thread, mostly
 * through dispatch methods that also send an analytics event built from shared fields such as
 * server version, host version and device tag. Broadcast receivers carry the results of
 * permission, privacy-policy and install requests, and release unbinds, unregisters them and drops
 * the service.
 */
package security.sdk;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.bean.DeviceLockInfo;
import com.gardevex.securitycomsdk.bean.LatestApkInfo;
import com.gardevex.securitycomsdk.bean.RequestInfo;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.gslb.GslbSdk;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

/**
 * Singleton-style state holder: all calls share the fields below, so an operation started by one
 * caller sees the binder, token and cached package info left by earlier init, release or
 * getSupportedApis calls.
 */
public class SecurityComImpl extends SecurityComManager {
    /**
     * Set by init only after its argument checks pass. Later calls use it for network checks, the
     * host package name and unbinding, and release leaves it in place.
     */
    public Context context;
    /**
     * Binder proxy to the security service. It stays null until onServiceConnected, and release,
     * disconnect and binding death set it back to null; each public remote call tests it before
     * use.
     */
    public ISecurityService service;
    /**
     * Set only in fetchToken, either as returned by the service or after decryption with a key
     * derived from appSecret. Most remote calls refuse to run while it is empty.
     */
    public String token;
    public String appId;
    public String appSecret;
    /**
     * Created by attachInitListener and reused across init calls; set to null when binding fails
     * or on release, so the next init creates a fresh one.
     */
    public ServiceBinder connection;
    /**
     * Raised just before bindService and lowered on bind failure, disconnect or binding death.
     * onServiceConnected fetches a token only while it is true and otherwise releases the
     * connection.
     */
    public boolean binding;
    /**
     * Becomes true only in dispatchInitSuccess; updateInternal reads it to skip a second init.
     */
    public boolean initialized;
    /**
     * Receivers are registered lazily on the first request of their kind and reused afterwards;
     * release unregisters them and sets the fields back to null.
     */
    public CallbackReceiver permissionReceiver;
    public CallbackReceiver policyReceiver;
    public CallbackReceiver installReceiver;
    /**
     * Server package info cached by init, getLatestApk and getSupportedApis; version gates read
     * it, and analytics reports its versionName as "vc".
     */
    public PackageInfo serverPackageInfo;
    /**
     * Version string returned by the bound service after a token is issued; string comparisons
     * against it gate getDeviceTag, registerEasily, getDeviceLockInfo and the token decoding path.
     */
    public String sdkServerVersion;
    /**
     * Last device tag returned by a successful register call; analytics events include it, or
     * "unknown" before any registration.
     */
    public String deviceTag;
    /**
     * Host app version, read at the start of init even when init later fails, so every analytics
     * event can carry it.
     */
    public long hostVersionCode;
    public String hostVersionName;
    /**
     * Guards ensure each third-party SDK is initialized at most once per instance; see initAthena
     * and initGslb for when they are reset.
     */
    public boolean athenaInited;
    public boolean gslbInited;

    static {
        // Runs once at class load, and only on API 28 and above, before any code in this class can
        // make a reflective call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            HiddenApiBypass.addHiddenApiExemptions("");
        }
    }

    @Override
    public void init(Context context, String appId, String appSecret, IInitListener callbackListener) {
        // Analytics is set up before any check, so the failure events sent by dispatchInitFail
        // below can be reported even when init is rejected.
        initAthena(context);
        // The host's own version is looked up with the same helper used for the server package, so
        // API 28+ gets the long version code and older systems get the int one.
        if (context != null) {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                hostVersionCode = getServerVersionCode(packageInfo);
                hostVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
                Logger.logWarn("Get host app version code fail");
            }
        }
        // A null context reaches this point because the block above is skipped for it; the host
        // version fields then stay at their defaults.
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            Logger.logError("init fail, context, appId or appSecret is null");
            dispatchInitFail(callbackListener, ERROR_CODE_BAD_PARAM, describeCode(ERROR_CODE_BAD_PARAM));
            return;
        }
        this.context = context;
        // Returns null when the server package is missing, disabled or neither a system app nor an
        // updated system app; all three cases are reported as ERROR_CODE_NOT_SUPPORT.
        PackageInfo serverPkgInfo = getSupportedServerPackage(context);
        this.serverPackageInfo = serverPkgInfo;
        if (serverPkgInfo == null) {
            Logger.logError("init fail, has no securitycom");
            dispatchInitFail(callbackListener, ERROR_CODE_NOT_SUPPORT, describeCode(ERROR_CODE_NOT_SUPPORT));
            return;
        }
        // Accepted version codes are 20 to 999 and 1052 upward; for example 1030 is rejected here
        // with ERROR_CODE_NOT_SUPPORT_SDK.
        if (!isVersionSupported(serverPkgInfo)) {
            Logger.logError("init fail, not support sdk");
            dispatchInitFail(callbackListener, ERROR_CODE_NOT_SUPPORT_SDK, describeCode(ERROR_CODE_NOT_SUPPORT_SDK));
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.logError("init fail, no network");
            dispatchInitFail(callbackListener, ERROR_CODE_NO_NETWORK, describeCode(ERROR_CODE_NO_NETWORK));
            return;
        }
        // Credentials are stored only after every check passes. attachInitListener must run before
        // binding because bindSecurityService refuses a null connection.
        this.appId = appId;
        this.appSecret = appSecret;
        attachInitListener(callbackListener);
        initGslb(context.getApplicationContext());
        // With a live binder no rebind is needed; only a new token is requested, and it is
        // reported to the listener just attached.
        if (service == null) {
            bindSecurityService(context, callbackListener);
        } else {
            fetchToken(callbackListener);
        }
    }

    @Override
    public void getStatus(IStatusListener listener) {
        // appId is checked as well as the token because both are sent with the request; all three
        // are filled only after a successful init.
        if (service == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            Logger.logError("Can't get status, mService or mToken or mAppId is null");
            dispatchStatusFail(listener, ERROR_CODE_NO_INITED, describeCode(ERROR_CODE_NO_INITED));
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.logError("Can't getStatus, no network");
            dispatchStatusFail(listener, ERROR_CODE_NO_NETWORK, describeCode(ERROR_CODE_NO_NETWORK));
            return;
        }
        try {
            // The numeric and string arguments are the same values returned by getSdkVersionCode
            // and getSdkVersionName, and every remote call passes them.
            service.getStatus(appId, token, 11001, "1.1.0.1", new StatusCallback() {
                @Override
                public void getStatusSuccess(int status) {
                    Logger.logInfo("getStatusSuccess status: " + status);
                    dispatchStatusSuccess(listener, status);
                }

                @Override
                public void getStatusFail(int reason, String message) {
                    Logger.logError("getStatusFail reason: " + reason);
                    dispatchStatusFail(listener, reason, message);
                }
            });
        } catch (RemoteException e) {
            Logger.logError("getStatus fail, exception: " + e.toString());
            dispatchStatusFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public int getLockedReason() {
        // Synchronous, unlike the listener-based calls. A return of 0 therefore covers
        // not-initialized and remote failure alike, and only the analytics detail separates them:
        // "-4" for no service or token, "-1" for a RemoteException.
        if (service == null || TextUtils.isEmpty(token)) {
            Logger.logError("Can't get LockedReason, mService or mToken is null");
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_LOCK_REASON, 1, "-4");
            return 0;
        }
        try {
            int result = service.getLockReason(11001, "1.1.0.1");
            // A negative answer from the service is still returned to the caller, but it is
            // reported as a failure with detail "-5"; zero or positive values are reported as
            // success with the value as the detail.
            if (result < 0) {
                reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_LOCK_REASON, 1, "-5");
            } else {
                reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_LOCK_REASON, 0, String.valueOf(result));
            }
            return result;
        } catch (RemoteException e) {
            Logger.logError("getLockedReason fail, exception: " + e.toString());
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_LOCK_REASON, 1, "-1");
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void launchDownloadComp() {
        // Uses the context kept by init and re-reads the server package every time instead of
        // relying on the cached serverPackageInfo.
        if (context == null) {
            Logger.logError("Can't launch download component, mContext is null, need init again");
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DOWNLOAD_COMP, 1, "-4");
            return;
        }
        PackageInfo serverPkgInfo = getSupportedServerPackage(context);
        if (serverPkgInfo == null) {
            Logger.logError("Can't launch download component, not support securitycom");
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DOWNLOAD_COMP, 1, "-5");
            return;
        }
        long targetPkgVersionCode = getServerVersionCode(serverPkgInfo);
        // The dialog receives the installed server version code; 0 cannot occur here because a
        // non-null package was just found.
        ApkDownloadDialog.getInstance(context, targetPkgVersionCode).show();
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DOWNLOAD_COMP, 0, "1");
    }

    @Override
    public void launchDownloadComp(Context context) {
        if (context == null) {
            Logger.logError("Can't launch download component, context is null, need init again");
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DOWNLOAD_COMP, 1, "-4");
            return;
        }
        PackageInfo serverPkgInfo = getSupportedServerPackage(context);
        if (serverPkgInfo == null) {
            Logger.logError("Can't launch download component, not support securitycom");
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DOWNLOAD_COMP, 1, "-5");
            return;
        }
        initGslb(context.getApplicationContext());
        long targetPkgVersionCode = getServerVersionCode(serverPkgInfo);
        ApkDownloadDialog.getInstance(context, targetPkgVersionCode).show();
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DOWNLOAD_COMP, 0, "1");
    }

    @Override
    public void register(IRegisterListener listener) {
        // register additionally requires the context because the network check below reads it.
        if (service == null || context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            Logger.logError("Can't register, need init again");
            dispatchRegisterFail(listener, ERROR_CODE_NO_INITED, describeCode(ERROR_CODE_NO_INITED), true);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.logError("Can't register, no network");
            dispatchRegisterFail(listener, ERROR_CODE_NO_NETWORK, describeCode(ERROR_CODE_NO_NETWORK), true);
            return;
        }
        try {
            service.register(appId, token, 11001, "1.1.0.1", new RegisterCallback() {
                @Override
                public void registerSuccess(String deviceTag) {
                    Logger.logInfo("registerSuccess");
                    // The tag is stored before dispatching because dispatchRegisterSuccess reads
                    // this field when it builds its analytics event, so the event already carries
                    // the new tag.
                    SecurityComImpl.this.deviceTag = deviceTag;
                    dispatchRegisterSuccess(listener, deviceTag, true);
                }

                @Override
                public void registerFail(int reason, String message) {
                    Logger.logWarn("registerFail reason: " + reason);
                    dispatchRegisterFail(listener, reason, message, true);
                }
            });
        } catch (RemoteException ex) {
            Logger.logError("register fail, exception: " + ex.toString());
            dispatchRegisterFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN), true);
            ex.printStackTrace();
        }
    }

    @Override
    public void activate(IActivateListener listener) {
        // Same preconditions as register. Unlike most operations, activation results send no
        // analytics event, since the activate dispatchers report nothing.
        if (service == null || context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            Logger.logError("Can't activate, need init again");
            dispatchActivateFail(listener, ERROR_CODE_NO_INITED, describeCode(ERROR_CODE_NO_INITED));
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.logError("Can't activate, no network");
            dispatchActivateFail(listener, ERROR_CODE_NO_NETWORK, describeCode(ERROR_CODE_NO_NETWORK));
            return;
        }
        try {
            service.activate(appId, token, 11001, "1.1.0.1", new ActivateCallback() {
                @Override
                public void activateSuccess() {
                    Logger.logInfo("activateSuccess");
                    dispatchActivateSuccess(listener);
                }

                @Override
                public void activateFail(int reason, String message) {
                    Logger.logWarn("activateFail reason: " + reason);
                    dispatchActivateFail(listener, reason, message);
                }
            });
        } catch (RemoteException e) {
            Logger.logWarn("activateFail exception: " + e.toString());
            dispatchActivateFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public void syncServerData(ISyncDataListener listener) {
        // Only the first attempt is checked here; syncDataRetry has no guard of its own and relies
        // on these checks.
        if (service == null || context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            Logger.logError("Can't syncServerData, need init again");
            dispatchSyncFail(listener, ERROR_CODE_NO_INITED, describeCode(ERROR_CODE_NO_INITED));
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.logError("Can't syncServerData, no network");
            dispatchSyncFail(listener, ERROR_CODE_NO_NETWORK, describeCode(ERROR_CODE_NO_NETWORK));
            return;
        }
        // true marks the first attempt, which allows a single retry for one specific error code.
        syncDataRetry(listener, true);
    }

    @Override
    public void release() {
        Logger.logInfo("release");
        // unbindService throws if the connection was never bound or is already unbound; catching
        // here still lets the state below be reset.
        try {
            if (context != null && connection != null) {
                context.unbindService(connection);
            }
        } catch (Exception e) {
            Logger.logError("release exception: " + e.toString());
        }
        // Only the binder, connection and init flag are cleared. The token, appId and context keep
        // their values, but the service null checks still stop later calls until init runs again.
        connection = null;
        service = null;
        initialized = false;

        if (context != null) {
            // Unregistering all three types sets each receiver field to null, so the next
            // permission or policy request registers a fresh receiver.
            unregisterReceiver(context.getApplicationContext(), 1);
            unregisterReceiver(context.getApplicationContext(), 2);
            unregisterReceiver(context.getApplicationContext(), 3);
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_RELEASE, 0, "");
    }

    @Override
    public void requestPermissions(IPermissionRequestListener listener) {
        // Only the binder is checked; the stored context is used below and is always set when the
        // binder exists, since binding happens inside init.
        if (service == null) {
            Logger.logError("Can't requestPermissions, need init again");
            dispatchPermissionFail(listener, ERROR_CODE_NO_INITED, describeCode(ERROR_CODE_NO_INITED));
            return;
        }
        try {
            // One receiver serves all permission requests. A later request only swaps its
            // listener, so a broadcast for an earlier request is delivered to the newest listener.
            if (permissionReceiver == null) {
                permissionReceiver = registerReceiver(context.getApplicationContext(), 1, listener);
            } else {
                permissionReceiver.setListeners(listener, null, null);
            }
            // The outcome can arrive through this callback or through the broadcast handled by
            // CallbackReceiver; both paths feed the same listener.
            service.requestPermission(11001, "1.1.0.1", new PermissionCallback() {
                @Override
                public void requestSuccess() {
                    dispatchPermissionSuccess(listener);
                }

                @Override
                public void requestFail(int reason, String message) {
                    dispatchPermissionFail(listener, reason, message);
                }
            });
        } catch (RemoteException e) {
            dispatchPermissionFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public void requestPrivacyPolicy(IPrivacyPolicyRequestListener listener) {
        if (service == null) {
            Logger.logError("Can't requestPrivacyPolicy, need init again");
            dispatchPolicyFail(listener, ERROR_CODE_NO_INITED, describeCode(ERROR_CODE_NO_INITED));
            return;
        }
        try {
            // Same reuse scheme as permissions, but for the policy slot of the receiver.
            if (policyReceiver == null) {
                policyReceiver = registerReceiver(context.getApplicationContext(), 2, listener);
            } else {
                policyReceiver.setListeners(null, listener, null);
            }
            service.requestPrivacyPolicy(11001, "1.1.0.1", new PolicyCallback() {
                @Override
                public void requestSuccess() {
                    dispatchPolicySuccess(listener);
                }

                @Override
                public void requestFail(int reason, String message) {
                    dispatchPolicyFail(listener, reason, message);
                }
            });
        } catch (RemoteException ex) {
            dispatchPolicyFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
            ex.printStackTrace();
        }
    }

    @Override
    public void getDeviceTag(IDeviceTagListener listener) {
        if (service == null) {
            Logger.logError("Can't getDeviceTag, need init again");
            dispatchDeviceTagFail(listener, ERROR_CODE_NO_INITED, describeCode(ERROR_CODE_NO_INITED));
            return;
        }
        if (VersionComparer.compare(sdkServerVersion, "1.0.0.4") < 0) {
            Logger.logError("Can't call getDeviceTag, the api is not supported in" + " SDK Server version: " + sdkServerVersion);
            dispatchDeviceTagFail(listener, ERROR_CODE_NOT_SUPPORT_API, describeCode(ERROR_CODE_NOT_SUPPORT_API));
            return;
        }

        try {
            // appId and token are not checked before this call, so before a token exists they are
            // sent as they are.
            service.getDeviceTag(appId, token, 11001, "1.1.0.1", new DeviceTagCallback() {
                @Override
                public void getDeviceTagSuccess(String deviceTag) {
                    dispatchDeviceTagSuccess(listener, deviceTag);
                }

                @Override
                public void getDeviceTagFail(int reason, String message) {
                    dispatchDeviceTagFail(listener, reason, message);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            dispatchDeviceTagFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
        }
    }

    @Override
    public String getVersion() {
        // Returns null both when not bound and when the remote call fails; analytics detail "-4"
        // or "-1" tells the two apart.
        if (service == null) {
            Logger.logError("Can't getVersion, need init again");
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_VERSION, 1, "-4");
            return null;
        }
        try {
            String version = service.getVersion(11001, "1.1.0.1");
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_VERSION, 0, "");
            return version;
        } catch (RemoteException e) {
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_VERSION, 1, "-1");
            e.printStackTrace();
            Logger.logError("Can't getVersion, exception:" + e.toString());
        }
        return null;
    }

    @Override
    public int getSdkVersionCode() {
        // Same constant every remote call passes as the SDK version code.
        return 11001;
    }

    @Override
    public String getSdkVersionName() {
        return "1.1.0.1";
    }

    @Override
    public boolean isSupportSecurityCom(Context context) {
        // Applies init's package test (installed, enabled, system or updated system app) but not
        // its version-range test.
        return getSupportedServerPackage(context) != null;
    }

    @Override
    public boolean isSupportSecurityComNew(Context context) {
        // Unlike isSupportSecurityCom, the enabled flag is ignored here, so a disabled system
        // package still counts as supported.
        PackageInfo pkgInfo = getServerPackageInfo(context);
        if (pkgInfo == null) {
            Logger.logWarn("getServerPkgInfo fail, no server pkg");
            return false;
        }
        int flags = pkgInfo.applicationInfo.flags;
        if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
            Logger.logWarn("getServerPkgInfo server pkg is not a system app");
            return false;
        }
        return true;
    }

    @Override
    public int getNotSupportReason(Context context) {
        if (context == null) {
            Logger.logError("getNotSupportReason fail, context is null");
            return NOT_SUPPORT_REASON_UNKNOWN;
        }
        // Zero means supported. The disabled case sets the disabled value, and the non-system
        // check then adds its value, so a package that is both disabled and non-system yields
        // NOT_SUPPORT_REASON_DISABLED + NOT_SUPPORT_REASON_NON_SYSTEM_APP. No version test is made
        // here.
        int reason = 0;
        PackageInfo pkgInfo = getServerPackageInfo(context);
        if (pkgInfo == null) {
            Logger.logWarn("getServerPkgInfo fail, no server pkg");
            return NOT_SUPPORT_REASON_NOT_EXIST;
        }

        if (!pkgInfo.applicationInfo.enabled) {
            Logger.logWarn("getServerPkgInfo server pkg is not enabled");
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DISABLED, 1, "flags:" + pkgInfo.applicationInfo.flags);
            reason = NOT_SUPPORT_REASON_DISABLED;
        }
        int flags = pkgInfo.applicationInfo.flags;
        if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
            Logger.logWarn("getServerPkgInfo server pkg is not a system app");
            reason += NOT_SUPPORT_REASON_NON_SYSTEM_APP;
        }
        return reason;
    }

    @Override
    public void registerEasily(IRegisterListener listener) {
        if (service == null || context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            Logger.logError("Can't register, need init again");
            dispatchRegisterFail(listener, ERROR_CODE_NO_INITED, describeCode(ERROR_CODE_NO_INITED), false);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.logError("Can't register, no network");
            dispatchRegisterFail(listener, ERROR_CODE_NO_NETWORK, describeCode(ERROR_CODE_NO_NETWORK), false);
            return;
        }
        // Servers with version code below 1000, including 0 for a missing cached package, do not
        // offer this API at all.
        if (isOldVersion(serverPackageInfo)) {
            dispatchRegisterFail(listener, ERROR_CODE_NOT_SUPPORT_API, describeCode(ERROR_CODE_NOT_SUPPORT_API), false);
            return;
        }
        if (VersionComparer.compare(sdkServerVersion, "1.0.0.9") < 0) {
            Logger.logInfo("Can't call registerEasily, the api is not supported in" + " SDK Server version: " + sdkServerVersion);
            requestPrivacyPolicy(new IPrivacyPolicyRequestListener() {
                @Override
                public void requestSuccess() {
                    requestPermissions(new IPermissionRequestListener() {
                        @Override
                        public void requestSuccess() {
                            // This fallback path reports its analytics as a plain register event,
                            // because register passes true as its event selector.
                            register(listener);
                        }

                        @Override
                        public void requestFail(Result result) {
                            // Any permission failure is replaced by a fixed
                            // ERROR_CODE_NO_PERMISSION result; the original reason is not
                            // forwarded.
                            dispatchRegisterFail(listener, ERROR_CODE_NO_PERMISSION, describeCode(ERROR_CODE_NO_PERMISSION), false);
                        }
                    });
                }

                @Override
                public void requestFail(Result result) {
                    dispatchRegisterFail(listener, ERROR_CODE_NOT_SIGN_PRIVACY_POLICY, describeCode(ERROR_CODE_NOT_SIGN_PRIVACY_POLICY), false);
                }
            });
            return;
        }
        try {
            // Newer servers do policy, permission and registration in one remote call, reported as
            // the register-easily event.
            service.registerEasily(appId, token, 11001, "1.1.0.1", new RegisterCallback() {
                @Override
                public void registerSuccess(String deviceTag) {
                    Logger.logInfo("registerSuccess");
                    SecurityComImpl.this.deviceTag = deviceTag;
                    dispatchRegisterSuccess(listener, deviceTag, false);
                }

                @Override
                public void registerFail(int reason, String message) {
                    Logger.logWarn("registerFail reason: " + reason);
                    dispatchRegisterFail(listener, reason, message, false);
                }
            });
        } catch (RemoteException ex) {
            Logger.logError("register fail, exception: " + ex.toString());
            dispatchRegisterFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN), false);
            ex.printStackTrace();
        }
    }

    @Override
    public void downloadAndInstall(IDownloadAndInstallListener listener) {
        if (service == null || context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            Logger.logError("Can't downloadAndInstall, need init again");
            dispatchDownloadFail(0, listener, ERROR_CODE_NO_INITED, describeCode(ERROR_CODE_NO_INITED));
            return;
        }
        // Self-update install needs a cached server version from 50 to 999 and the
        // install-self-updates permission granted to the server package; otherwise this fails with
        // ERROR_CODE_NOT_SUPPORT_API.
        if (!supportsInstallSelfUpdate(context, serverPackageInfo, InstallMode.DOWNLOAD_AND_INSTALL)) {
            Logger.logError("Can't call downloadAndInstall, not support");
            dispatchDownloadFail(0, listener, ERROR_CODE_NOT_SUPPORT_API, describeCode(ERROR_CODE_NOT_SUPPORT_API));
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.logError("Can't downloadAndInstall, no network");
            dispatchDownloadFail(0, listener, ERROR_CODE_NO_NETWORK, describeCode(ERROR_CODE_NO_NETWORK));
            return;
        }
        try {
            // A watcher on the server package is set up before the download starts. When it fires,
            // it removes itself, waits one second and checks whether the package is enabled,
            // reporting installSuccess or installFail with "not enable" accordingly.
            AppStateManager.getInstance().register(context, "com.gardevex.securitycom", () -> {
                AppStateManager.getInstance().unregister(context);
                postCallDelayed(() -> {
                    if (listener != null) {
                        Logger.logError(" downloadAndInstall " + (context == null) + " " + isServerEnabled(context));
                        if (isServerEnabled(context)) {
                            dispatchDownloadProgress(1, listener, 0);
                        } else {
                            dispatchDownloadFail(1, listener, ERROR_CODE_UNKNOWN, "not enable");
                        }
                    }
                }, 1000L);
            }, -1L);
            // Download progress from the service is forwarded as type 0. Only a report of exactly
            // 100 percent, or the install result from the watcher, counts as success in analytics.
            service.downloadAndInstall(appId, token, 11001, "1.1.0.1", new DownloadCallback() {
                @Override
                public void downloadProgress(int percentage) {
                    dispatchDownloadProgress(0, listener, percentage);
                }

                @Override
                public void downloadFail(int reason, String message) {
                    dispatchDownloadFail(0, listener, reason, message);
                }
            });
        } catch (RemoteException e) {
            Logger.logError("downloadAndInstall fail, exception: " + e.toString());
            e.printStackTrace();
            dispatchDownloadFail(0, listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
        }
    }

    @Override
    public void getLatestApk(@NonNull Context context, @NonNull ILatestApkListener listener) {
        // Convenience overload that always targets the production environment.
        getLatestApk(context, ENV_PRODUCT, listener);
    }

    @Override
    public void getLatestApk(@NonNull Context context, int env, @NonNull ILatestApkListener listener) {
        // Needs neither init nor a bound service: only a network and an acceptable server package,
        // which is cached here if none was cached before.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.logError("Can't getLatestApk, no network");
            dispatchLatestApkFail(listener, ERROR_CODE_NO_NETWORK, describeCode(ERROR_CODE_NO_NETWORK));
            return;
        }

        if (serverPackageInfo == null) {
            serverPackageInfo = getSupportedServerPackage(context);
            if (serverPackageInfo == null) {
                dispatchLatestApkFail(listener, ERROR_CODE_NOT_SUPPORT, describeCode(ERROR_CODE_NOT_SUPPORT));
                return;
            }
        }
        // The request carries the server version code and an endpoint read from resources; a null
        // result means it could not be built and is reported as ERROR_CODE_UNKNOWN.
        final RequestInfo requestInfo = ApkApiClient.buildRequestInfo(context, env, context.getString(R.string.scorpio_api_get_latest_apk), getServerVersionCode(serverPackageInfo));
        if (requestInfo == null) {
            Logger.logError("Can't getLatestApk, getRequestInfo fail");
            dispatchLatestApkFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
            return;
        }

        HttpManager httpManager = HttpManager.getInstance();
        // The listener is set on the shared HttpManager instance just before the post below, so
        // the response of this post is handled by this listener.
        httpManager.setPostListener(new HttpManager.PostListener() {
            @Override
            public void onFailure(Call call, Exception ex) {
                Logger.logError("getLatestApk fail exception: " + ex.toString());
                // Transport failures are reported with ERROR_CODE_NO_NETWORK and the exception
                // text as the message.
                dispatchLatestApkFail(listener, ERROR_CODE_NO_NETWORK, ex.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String result;
                try {
                    // Reading the body can throw, for example on a missing body or an I/O error;
                    // any exception becomes ERROR_CODE_UNKNOWN with the exception text.
                    result = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("getLatestApk getSuccess exception: " + e.toString());
                    dispatchLatestApkFail(listener, ERROR_CODE_UNKNOWN, e.toString());
                    return;
                }
                if (result == null) {
                    Logger.logError("getLatestApk getSuccess result is null");
                    dispatchLatestApkFail(listener, ERROR_CODE_UNKNOWN, "NoData");
                    return;
                }
                // Parsing uses the original request info as well as the body; a null result means
                // the response held no usable APK info.
                LatestApkInfo apkInfo = ApkApiClient.parseLatestApkInfo(result, requestInfo);
                Logger.logInfo("getLatestApk success, apkInfo: " + apkInfo);
                if (apkInfo != null) {
                    dispatchLatestApkSuccess(listener, apkInfo);
                } else {
                    dispatchLatestApkFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
                }
            }
        });
        httpManager.post(requestInfo.getUrl(), requestInfo.getRequestBody());
    }

    @Override
    public String getFileMD5(File file) {
        // Pure delegation; needs no init or binder.
        return FileMd5Utils.computeFileMd5(file);
    }

    @Override
    public void getDeviceLockInfo(boolean force, @NonNull IDeviceLockInfoListener listener) {
        if (service == null) {
            Logger.logError("Can't getDeviceLockInfo, need init again");
            dispatchDeviceLockFail(listener, ERROR_CODE_NO_INITED, describeCode(ERROR_CODE_NO_INITED));
            return;
        }
        if (VersionComparer.compare(sdkServerVersion, "1.1.2.1") < 0) {
            Logger.logError("Can't call getDeviceLockInfo, the api is not supported in" + " SDK Server version: " + sdkServerVersion);
            dispatchDeviceLockFail(listener, ERROR_CODE_NOT_SUPPORT_API, describeCode(ERROR_CODE_NOT_SUPPORT_API));
            return;
        }
        try {
            // force is passed straight to the service after the callback; the client makes no use
            // of it.
            service.getDeviceLockInfo(appId, token, 11001, "1.1.0.1", new DeviceLockCallback() {
                @Override
                public void getDeviceLockInfoSuccess(DeviceLockInfo deviceLockInfo) throws RemoteException {
                    dispatchDeviceLockSuccess(listener, deviceLockInfo);
                }

                @Override
                public void getDeviceLockInfoFail(int reason, String message) throws RemoteException {
                    dispatchDeviceLockFail(listener, reason, message);
                }
            }, force);
        } catch (RemoteException ex) {
            ex.printStackTrace();
            dispatchDeviceLockFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
        }
    }

    @Override
    public int getSupportedApis(Context context) {
        int apis = 0;
        if (context == null) {
            Logger.logError("getSupportedApis fail, context is null");
            return apis;
        }
        // Refreshes the cached package info as a side effect, which may set it to null and change
        // later getLatestApk and registerEasily behavior.
        serverPackageInfo = getSupportedServerPackage(context);
        // The result is a bit set with at most one bit: for example a server at version 60 holding
        // the permission yields API_INSTALL_SELF_UPDATES, while version 1052 yields 0.
        if (supportsInstallSelfUpdate(context, serverPackageInfo, InstallMode.DOWNLOAD_AND_INSTALL)) {
            apis = API_INSTALL_SELF_UPDATES;
        }
        return apis;
    }

    @Override
    public void updateManually(Context context, IUpdateListener listener) {
        // Adapts the enable callbacks of the browser flow to the update listener, posting each one
        // to the main thread and ignoring a null listener.
        updateViaBrowser(context, new IEnableListener() {
            @Override
            public void enableSuccess() {
                postCall(() -> {
                    if (listener != null) {
                        listener.updateSuccess();
                    }
                });
            }

            @Override
            public void enableProcess(int progress, int total) {
                postCall(() -> {
                    if (listener != null) {
                        listener.updateProcess(progress, total);
                    }
                });
            }

            @Override
            public void enableFail(Result result) {
                postCall(() -> {
                    if (listener != null) {
                        listener.updateFail(result);
                    }
                });
            }
        });
    }

    @Override
    public void updateInternal(Context context, String appId, String appSecret, IUpdateListener listener) {
        // Maps the download listener onto the update listener: progress becomes
        // updateProcess(percentage, 100), and download and install failures both become
        // updateFail.
        IDownloadAndInstallListener installListener = new IDownloadAndInstallListener() {
            @Override
            public void downloadProgress(int percentage) {
                postCall(() -> {
                    if (listener != null) {
                        listener.updateProcess(percentage, 100);
                    }
                });
            }

            @Override
            public void downloadFail(Result result) {
                Logger.logDebug("enable_download fail " + result);
                postCall(() -> {
                    if (listener != null) {
                        listener.updateFail(result);
                    }
                });
            }

            @Override
            public void installSuccess() {
                Logger.logDebug("enable_install success ");
                postCall(() -> {
                    if (listener != null) {
                        listener.updateSuccess();
                    }
                });
            }

            @Override
            public void installFail(Result result) {
                Logger.logDebug("enable_install fail " + result);
                postCall(() -> {
                    if (listener != null) {
                        listener.updateFail(result);
                    }
                });
            }
        };
        // An instance that already finished init skips straight to the download; note that release
        // clears this flag.
        if (initialized) {
            downloadAndInstall(installListener);
            return;
        }
        init(context, appId, appSecret, new IInitListener() {
            // the init result may be delivered more than once; only the first one counts
            public boolean handled = false;

            @Override
            public void initSuccess() {
                // ServiceBinder keeps this listener, so a later disconnect or binding death would
                // call initFail again after success; this flag drops those repeats.
                if (handled) {
                    return;
                }
                handled = true;
                downloadAndInstall(installListener);
            }

            @Override
            public void initFail(Result result) {
                if (handled) {
                    return;
                }
                handled = true;
                postCall(() -> {
                    if (listener != null) {
                        listener.updateFail(result);
                    }
                });
            }
        });
    }

    @Override
    public void initEasily(@NonNull Context context, String appId, String appSecret, IInitListener listener) {
        // Handles a null context itself, so calling it before the null check below is harmless.
        int notSupportReason = getNotSupportReasonNew(context);
        Logger.logWarn("enable_Reason " + notSupportReason);
        if (context == null) {
            postCall(() -> {
                if (listener != null) {
                    listener.initFail(new Result(ERROR_CODE_UNKNOWN, "context is null"));
                }
            });
            return;
        }
        // Exact-equality tests come first: a missing package and a lone non-system result end
        // here, before any bit test.
        if (notSupportReason == NOT_SUPPORT_REASON_NOT_EXIST) {
            postCall(() -> {
                if (listener != null) {
                    listener.initFail(new Result(ERROR_CODE_OS_NOT_SUPPORT, describeCode(ERROR_CODE_OS_NOT_SUPPORT)));
                }
            });
            return;
        }
        if (notSupportReason == NOT_SUPPORT_REASON_NON_SYSTEM_APP) {
            postCall(() -> {
                if (listener != null) {
                    listener.initFail(new Result(ERROR_CODE_NOT_SUPPORT_NON_SYSTEM_APP, describeCode(ERROR_CODE_NOT_SUPPORT_NON_SYSTEM_APP)));
                }
            });
            return;
        }
        // getNotSupportReasonNew returns the manual-update value on its own, with no other bits
        // added, whenever the version gates fail.
        if ((notSupportReason & NOT_SUPPORT_REASON_NEED_UPDATED_MANUALLY) != 0) {
            postCall(() -> {
                if (listener != null) {
                    listener.initFail(new Result(ERROR_CODE_NOT_SUPPORT_NEED_UPDATE_MANUALLY, describeCode(ERROR_CODE_NOT_SUPPORT_NEED_UPDATE_MANUALLY)));
                }
            });
            return;
        }
        // A disabled package is enabled by reflection and then re-read; if it is still disabled,
        // the caller is told to update manually.
        if ((notSupportReason & NOT_SUPPORT_REASON_DISABLED) != 0 && !enableAndCheck(context)) {
            postCall(() -> {
                if (listener != null) {
                    listener.initFail(new Result(ERROR_CODE_NOT_SUPPORT_NEED_UPDATE_MANUALLY, describeCode(ERROR_CODE_NOT_SUPPORT_NEED_UPDATE_MANUALLY)));
                }
            });
            return;
        }
        // Checked after the enable attempt, so a package that is disabled and also needs an update
        // is re-enabled first and then reported as needing an internal update.
        if ((notSupportReason & NOT_SUPPORT_REASON_NEED_UPDATED) != 0) {
            postCall(() -> {
                if (listener != null) {
                    listener.initFail(new Result(ERROR_CODE_NOT_SUPPORT_NEED_UPDATED_INTERNAL, describeCode(ERROR_CODE_NOT_SUPPORT_NEED_UPDATED_INTERNAL)));
                }
            });
            return;
        }
        // Only a fully supported package, or one that was disabled and has just been enabled, goes
        // on to init.
        if (notSupportReason == 0 || notSupportReason == NOT_SUPPORT_REASON_DISABLED) {
            init(context, appId, appSecret, listener);
        } else {
            // reason 6: enabled now, but still not a system app
            postCall(() -> {
                if (listener != null) {
                    listener.initFail(new Result(ERROR_CODE_NOT_SUPPORT_NON_SYSTEM_APP, describeCode(ERROR_CODE_NOT_SUPPORT_NON_SYSTEM_APP)));
                }
            });
        }
    }

    // Bits: 1 no server package, 2 disabled, 4 not a system app,
    // 8 can install self updates, 16 server version not usable
    @Override
    public int getNotSupportReasonNew(Context context) {
        // A null context yields NOT_SUPPORT_REASON_UNKNOWN, and a missing package yields
        // NOT_SUPPORT_REASON_NOT_EXIST, each without further checks.
        if (context == null) {
            Logger.logError("getNotSupportReason fail, context is null");
            return NOT_SUPPORT_REASON_UNKNOWN;
        }
        PackageInfo pkgInfo = getServerPackageInfo(context);
        if (pkgInfo == null) {
            Logger.logWarn("getServerPkgInfo fail, no server pkg");
            return NOT_SUPPORT_REASON_NOT_EXIST;
        }
        Logger.logWarn("enable_getServerPkgInfo " + pkgInfo.versionCode);
        // The disabled and non-system values are added together as in getNotSupportReason; the
        // version checks below then either return that sum with an optional need-update value or
        // replace it entirely.
        int reason = 0;
        if (!pkgInfo.applicationInfo.enabled) {
            Logger.logWarn("getServerPkgInfo server pkg is not enabled");
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DISABLED, 1, "flags:" + pkgInfo.applicationInfo.flags);
            reason = NOT_SUPPORT_REASON_DISABLED;
        }
        int flags = pkgInfo.applicationInfo.flags;
        if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
            Logger.logWarn("getServerPkgInfo server pkg is not a system app");
            reason += NOT_SUPPORT_REASON_NON_SYSTEM_APP;
        }
        // A disabled package still passes if the reflective enable path exists. Traces: version 60
        // with permission, enabled system app returns NOT_SUPPORT_REASON_NEED_UPDATED; version 30,
        // or 60 without permission, returns manual update; 2000 is below 24500 and returns manual
        // update; 1030 fails the range test and returns manual update; 24500 returns the sum
        // alone.
        if ((pkgInfo.applicationInfo.enabled || isInternalSupported()) && isVersionSupported(pkgInfo)) {
            if (isOldVersion(pkgInfo)) {
                if (supportsInstallSelfUpdate(context, pkgInfo, InstallMode.DOWNLOAD_AND_INSTALL)) {
                    return reason + NOT_SUPPORT_REASON_NEED_UPDATED;
                }
            } else if (supportsNewApi(pkgInfo)) {
                return reason;
            }
        }
        return NOT_SUPPORT_REASON_NEED_UPDATED_MANUALLY;
    }

    @Override
    public void enable(@NonNull Context context) {
        // The context is ignored and the reflection result is discarded; use enableAndCheck where
        // the outcome matters.
        enableSecurity();
    }

    public final void fetchToken(IInitListener listener) {
        if (service == null) {
            Logger.logError("init fail, mService is null");
            dispatchInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeCode(ERROR_CODE_BIND_SERVICE_FAIL));
            return;
        }

        try {
            // The host package name is sent together with the credentials, so the token is bound
            // to the calling app.
            service.getToken(appId, appSecret, context.getPackageName(), 11001, "1.1.0.1", new TokenCallback() {
                @Override
                public void onTokenSuccess(String token) {
                    try {
                        // The server version is fetched before the token is examined because the
                        // version decides below whether the token needs decoding; if this throws,
                        // the previously stored version, possibly null, is kept.
                        sdkServerVersion = service.getVersion(11001, "1.1.0.1");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Each failure path calls release before reporting, so the binder and
                    // connection are dropped and the next init binds again.
                    if (TextUtils.isEmpty(token)) {
                        release();
                        Logger.logError("bad token");
                        dispatchInitFail(listener, ERROR_CODE_BAD_TOKEN, describeCode(ERROR_CODE_BAD_TOKEN));
                        return;
                    }

                    // servers older than 1.0.0.4 return the token encrypted with the appSecret
                    if (VersionComparer.compare(sdkServerVersion, "1.0.0.4") < 0) {
                        try {
                            // check bad appSecret
                            SecurityComImpl.this.token = SecretCodec.decrypt(token, SecretCodec.deriveKey(appSecret));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger.logError("bad appSecret");
                            release();
                            dispatchInitFail(listener, ERROR_CODE_BAD_APPSECRET, describeCode(ERROR_CODE_BAD_APPSECRET));
                            return;
                        }
                    } else {
                        SecurityComImpl.this.token = token;
                    }

                    // A decoding step that succeeds but yields an empty string is also treated as
                    // a wrong appSecret.
                    if (!TextUtils.isEmpty(SecurityComImpl.this.token)) {
                        Logger.logInfo("init success");
                        dispatchInitSuccess(listener);
                    } else {
                        release();
                        Logger.logError("bad appSecret");
                        dispatchInitFail(listener, ERROR_CODE_BAD_APPSECRET, describeCode(ERROR_CODE_BAD_APPSECRET));
                    }
                }

                @Override
                public void onTokenFail(int reason, String message) {
                    // Service-side failures keep the reason and message as given by the service.
                    release();
                    Logger.logError("init fail, reason: " + reason);
                    dispatchInitFail(listener, reason, message);
                }
            });
        } catch (RemoteException ex) {
            Logger.logError("init fail, exception: " + ex.toString());
            release();
            dispatchInitFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
        }
    }

    public final void attachInitListener(IInitListener listener) {
        // The first call creates the connection and clears any old binder; later calls only swap
        // the listener, so a bind still in progress reports to the newest init caller.
        if (connection == null) {
            connection = new ServiceBinder(listener);
            service = null;
        } else {
            connection.setInitListener(listener);
        }
    }

    public final void bindSecurityService(Context context, IInitListener listener) {
        if (context == null || connection == null) {
            Logger.logError("Can't bind service, context or mServiceConnection is null");
            dispatchInitFail(listener, ERROR_CODE_BAD_PARAM, describeCode(ERROR_CODE_BAD_PARAM));
            return;
        }
        // An explicit intent with both the action and the server package; bindService needs an
        // explicit intent on current Android versions.
        Intent intent = new Intent("com.securitycom.action.SERVICE_API");
        intent.setPackage("com.gardevex.securitycom");
        try {
            // Raised before binding so that onServiceConnected, which runs later, sees a live
            // request. A false return or an exception resets the state and drops the connection so
            // the next init starts over.
            binding = true;
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                Logger.logWarn("bindService fail, please try it again");
                binding = false;
                initialized = false;
                connection = null;
                dispatchInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeCode(ERROR_CODE_BIND_SERVICE_FAIL));
            }
        } catch (Exception e) {
            Logger.logWarn("bindService fail, please try it again");
            binding = false;
            initialized = false;
            connection = null;
            dispatchInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeCode(ERROR_CODE_BIND_SERVICE_FAIL));
            e.printStackTrace();
        }
    }

    public final void syncDataRetry(ISyncDataListener listener, boolean isFirst) {
        try {
            // No service check here; the callers guarantee the binder on the first attempt.
            service.syncData(appId, token, 11001, "1.1.0.1", new SyncDataListener.SyncDataListenerStub() {
                @Override
                public void syncDataSuccess() {
                    dispatchSyncSuccess(listener);
                }

                @Override
                public void onSyncError(int reason, String message) {
                    Logger.logWarn("syncDataFail reason: " + reason);
                    // Reason 71007 on the first attempt is retried once, one second later on the
                    // main thread, with isFirst false. A second failure, or any other reason, goes
                    // to the listener.
                    if (isFirst && reason == 71007) {
                        MainHandler.getInstance().getHandler().postDelayed(() -> syncDataRetry(listener, false), 1000L);
                    } else {
                        dispatchSyncFail(listener, reason, message);
                    }
                }
            });
        } catch (RemoteException e) {
            Logger.logWarn("syncDataFail exception: " + e);
            dispatchSyncFail(listener, ERROR_CODE_UNKNOWN, describeCode(ERROR_CODE_UNKNOWN));
        }
    }

    /**
     * Text for the known error codes; any other code comes back as its decimal string, for example
     * 71007 becomes "71007".
     */
    public final String describeCode(int errCode) {
        switch (errCode) {
            case ERROR_CODE_UNKNOWN:
                return "Unknown";
            case ERROR_CODE_NO_NETWORK:
                return "No network";
            case ERROR_CODE_NOT_SUPPORT:
                return "Not support";
            case ERROR_CODE_NO_INITED:
                return "Not initialized";
            case ERROR_CODE_NO_PERMISSION:
                return "No permission";
            case ERROR_CODE_BIND_SERVICE_FAIL:
                return "Bind service fail";
            case ERROR_CODE_BAD_APPSECRET:
                return "Bad appSecret";
            case ERROR_CODE_BAD_TOKEN:
                return "Bad token";
            case ERROR_CODE_BAD_PARAM:
                return "Bad param";
            case ERROR_CODE_NO_SIGNATURE:
                return "No signature";
            case ERROR_CODE_REACTIVATE:
                return "Has been activated, can't reactivate";
            case ERROR_CODE_DISCONNECTED:
                return "disconnected";
            case ERROR_CODE_NULL_DEVICETAG:
                return "No deviceTag, need register again";
            case ERROR_CODE_BINDING_DIED:
                return "Binding_died";
            case ERROR_CODE_NOT_SUPPORT_SDK:
                return "Not support sdk";
            case ERROR_CODE_BAD_STATE_SYNC_DATA:
                return "Bad state, can't sync data";
            case ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS:
                return "Can't register on active status";
            case ERROR_CODE_NO_UPDATES:
                return "No updates";
            case ERROR_CODE_NOT_ACTIVATED:
                return "Not activated";
            case ERROR_CODE_DEPRECATED_API:
                return "Deprecated API";
            case ERROR_CODE_NOT_SIGN_PRIVACY_POLICY:
                return "Not sign privacy policy";
            case ERROR_CODE_NOT_AUTHORIZED:
                return "Not authorized";
            case ERROR_CODE_NOT_SUPPORT_API:
                return "Not support api";
            case ERROR_CODE_OS_NOT_SUPPORT:
                return "OS Not support";
            case ERROR_CODE_NOT_SUPPORT_NEED_UPDATED_INTERNAL:
                return "download from internal and update security first";
            case ERROR_CODE_NOT_SUPPORT_NEED_UPDATE_MANUALLY:
                return "download from browser and update security first";
            case ERROR_CODE_NOT_SUPPORT_NON_SYSTEM_APP:
                return "not system app";
            default:
                return errCode + "";
        }
    }

    public final void dispatchInitFail(IInitListener listener, int reason, String message) {
        if (listener != null) {
            // Same pattern in every dispatch method: call the listener directly on the main
            // thread, otherwise post to it. The analytics event below is sent even when the
            // listener is null.
            if (isMainThread()) {
                listener.initFail(new Result(reason, message));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.initFail(new Result(reason, message));
                    }
                });
            }
        }
        // The failure reason code is the analytics detail, so reports keep service codes as well
        // as local ones.
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_INIT, 1, String.valueOf(reason));
    }

    public final void dispatchInitSuccess(IInitListener listener) {
        // Set before the listener runs, so code inside initSuccess, such as a later
        // updateInternal, already sees the instance as initialized.
        initialized = true;
        if (listener != null) {
            if (isMainThread()) {
                listener.initSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.initSuccess();
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_INIT, 0, "");
    }

    public final void dispatchStatusFail(IStatusListener listener, int reason, String message) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getStatusFail(new Result(reason, message));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getStatusFail(new Result(reason, message));
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_STATUS, 1, String.valueOf(reason));
    }

    public final void dispatchStatusSuccess(IStatusListener listener, int status) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getStatusSuccess(status);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getStatusSuccess(status);
                    }
                });
            }
        }
        // The status value itself becomes the analytics detail on success.
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_STATUS, 0, String.valueOf(status));
    }

    public final void dispatchPermissionFail(IPermissionRequestListener listener, int reason, String message) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestFail(new Result(reason, message));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestFail(new Result(reason, message));
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_REQUEST_PERMISSION, 1, String.valueOf(reason));
    }

    public final void dispatchPermissionSuccess(IPermissionRequestListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestSuccess();
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_REQUEST_PERMISSION, 0, "");
    }

    public final void dispatchPolicyFail(IPrivacyPolicyRequestListener listener, int reason, String message) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestFail(new Result(reason, message));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestFail(new Result(reason, message));
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_REQUEST_PRIVACY_POLICY, 1, String.valueOf(reason));
    }

    public final void dispatchPolicySuccess(IPrivacyPolicyRequestListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestSuccess();
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_REQUEST_PRIVACY_POLICY, 0, "");
    }

    public final void dispatchRegisterFail(IRegisterListener listener, int reason, String message, boolean isRegister) {
        if (listener != null) {
            if (isMainThread()) {
                listener.registerFail(new Result(reason, message));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.registerFail(new Result(reason, message));
                    }
                });
            }
        }
        // The flag chooses between plain and easy registration events; the fallback chain in
        // registerEasily calls register, which passes true.
        AthenaReporter.AnalyticsEvent event = isRegister ? AthenaReporter.AnalyticsEvent.SDK_REGISTER : AthenaReporter.AnalyticsEvent.SDK_REGISTER_EASILY;
        reportAnalytics(event, 1, String.valueOf(reason));
    }

    public final void dispatchRegisterSuccess(IRegisterListener listener, String deviceTag, boolean isRegister) {
        if (listener != null) {
            if (isMainThread()) {
                listener.registerSuccess(deviceTag);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.registerSuccess(deviceTag);
                    }
                });
            }
        }
        AthenaReporter.AnalyticsEvent event = isRegister ? AthenaReporter.AnalyticsEvent.SDK_REGISTER : AthenaReporter.AnalyticsEvent.SDK_REGISTER_EASILY;
        reportAnalytics(event, 0, "");
    }

    /**
     * Activation dispatchers send no analytics event, unlike the other result types.
     */
    public final void dispatchActivateFail(IActivateListener listener, int reason, String message) {
        if (listener != null) {
            if (isMainThread()) {
                listener.activateFail(new Result(reason, message));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.activateFail(new Result(reason, message));
                    }
                });
            }
        }
    }

    public final void dispatchActivateSuccess(IActivateListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.activateSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.activateSuccess();
                    }
                });
            }
        }
    }

    public final void dispatchSyncFail(ISyncDataListener listener, int reason, String message) {
        if (listener != null) {
            if (isMainThread()) {
                listener.syncDataFail(new Result(reason, message));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.syncDataFail(new Result(reason, message));
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_SYNC_SERVER_DATA, 1, String.valueOf(reason));
    }

    public final void dispatchSyncSuccess(ISyncDataListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.syncDataSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.syncDataSuccess();
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_SYNC_SERVER_DATA, 0, "");
    }

    public final void dispatchDeviceTagFail(IDeviceTagListener listener, int reason, String message) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getDeviceTagFail(new Result(reason, message));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getDeviceTagFail(new Result(reason, message));
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_DEVICE_TAG, 1, String.valueOf(reason));
    }

    public final void dispatchDeviceTagSuccess(IDeviceTagListener listener, String deviceTag) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getDeviceTagSuccess(deviceTag);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getDeviceTagSuccess(deviceTag);
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_DEVICE_TAG, 0, "");
    }

    // type 0: download step, type 1: install step
    public final void dispatchDownloadFail(int type, IDownloadAndInstallListener listener, int reason, String msg) {
        // A type other than 0 or 1 delivers no callback, but the failure is still reported to
        // analytics.
        if (listener != null) {
            if (isMainThread()) {
                if (type == 0) {
                    listener.downloadFail(new Result(reason, msg));
                } else if (type == 1) {
                    listener.installFail(new Result(reason, msg));
                }
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (type == 0) {
                            listener.downloadFail(new Result(reason, msg));
                        } else if (type == 1) {
                            listener.installFail(new Result(reason, msg));
                        }
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DOWNLOAD_AND_INSTALL, 1, String.valueOf(reason));
    }

    /**
     * Type 1 calls installSuccess and ignores the percentage, which callers pass as 0.
     */
    public final void dispatchDownloadProgress(int type, IDownloadAndInstallListener listener, int percentage) {
        if (listener != null) {
            if (isMainThread()) {
                if (type == 0) {
                    listener.downloadProgress(percentage);
                } else if (type == 1) {
                    listener.installSuccess();
                }
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (type == 0) {
                            listener.downloadProgress(percentage);
                        } else if (type == 1) {
                            listener.installSuccess();
                        }
                    }
                });
            }
        }
        // Progress is reported only on completion: for example a download at 40 percent sends
        // nothing, while 100 percent, or any install success, sends one success event.
        if ((type == 0 && percentage == 100) || (type == 1)) {
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DOWNLOAD_AND_INSTALL, 0, "");
        }
    }

    public final void dispatchLatestApkFail(ILatestApkListener listener, int reason, String message) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getLatestApkFail(new Result(reason, message));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getLatestApkFail(new Result(reason, message));
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_LATEST_APK, 1, String.valueOf(reason));
    }

    public final void dispatchLatestApkSuccess(ILatestApkListener listener, LatestApkInfo apkInfo) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getLatestApkSuccess(apkInfo);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getLatestApkSuccess(apkInfo);
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_LATEST_APK, 0, "");
    }

    public final void dispatchDeviceLockFail(IDeviceLockInfoListener listener, int reason, String message) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getDeviceLockInfoFail(new Result(reason, message));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getDeviceLockInfoFail(new Result(reason, message));
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_DEVICE_LOCK_INFO, 1, String.valueOf(reason));
    }

    public final void dispatchDeviceLockSuccess(IDeviceLockInfoListener listener, DeviceLockInfo deviceLockInfo) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getDeviceLockInfoSuccess(deviceLockInfo);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getDeviceLockInfoSuccess(deviceLockInfo);
                    }
                });
            }
        }
        reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_GET_DEVICE_LOCK_INFO, 0, "");
    }

    // type 1: permission request, 2: privacy policy, 3: install self updates
    public final synchronized CallbackReceiver registerReceiver(Context context, int type, Object listener) {
        // Synchronized with unregisterReceiver so that registration and removal of the shared
        // receiver fields do not interleave. A null context or listener, or an unknown type,
        // returns null and registers nothing.
        if (context == null || listener == null) {
            Logger.logWarn("registerBroadcastReceiver fail, appContext: " + context + ", listener: " + listener);
            return null;
        }
        IntentFilter intentFilter;
        CallbackReceiver receiver;
        if (type == 1) {
            // The listener is cast to the type implied by the type code; passing a mismatched
            // listener would throw ClassCastException.
            receiver = new CallbackReceiver((IPermissionRequestListener) listener, null, null);
            intentFilter = new IntentFilter("com.securitycom.REQ_PERM");
        } else if (type == 2) {
            receiver = new CallbackReceiver(null, (IPrivacyPolicyRequestListener) listener, null);
            intentFilter = new IntentFilter("com.securitycom.PRIVACY_POLICY");
        } else if (type == 3) {
            receiver = new CallbackReceiver(null, null, (IDownloadAndInstallListener) listener);
            intentFilter = new IntentFilter("com.securitycom.action.INSTALL_SELF_UPDATES");
        } else {
            Logger.logWarn("registerBroadcastReceiver fail, bad type: " + type);
            return null;
        }
        // On API 33+ the receiver is registered as exported so that broadcasts sent by the server
        // app can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
        return receiver;
    }

    public final synchronized void unregisterReceiver(Context appContext, int type) {
        if (appContext == null) {
            Logger.logWarn("unRegisterReceiver fail, appContext is null");
            return;
        }
        // Each field is set to null after unregistering, so a second release skips it instead of
        // unregistering twice, which would throw.
        if (type == 1) {
            if (permissionReceiver != null) {
                appContext.unregisterReceiver(permissionReceiver);
                permissionReceiver = null;
            }
        } else if (type == 2) {
            if (policyReceiver != null) {
                appContext.unregisterReceiver(policyReceiver);
                policyReceiver = null;
            }
        } else if (type == 3) {
            if (installReceiver != null) {
                appContext.unregisterReceiver(installReceiver);
                installReceiver = null;
            }
        }
    }

    public final void reportAnalytics(AthenaReporter.AnalyticsEvent event, int result, String detail) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Shared fields fall back to "unknown" when not yet known, except host_ver, which
            // stays null if init never read it.
            Bundle bundle = new Bundle();
            bundle.putLong("tm", System.currentTimeMillis());
            bundle.putString("vc", (serverPackageInfo != null) ? serverPackageInfo.versionName : "unknown");
            bundle.putString("sdk_server_ver", (sdkServerVersion != null) ? sdkServerVersion : "unknown");
            bundle.putString("vc_sdk", "1.1.0.1");
            bundle.putString("appname", (context != null) ? context.getPackageName() : "unknown");
            bundle.putString("host_ver", hostVersionName);
            bundle.putLong("host_vc", hostVersionCode);
            bundle.putString("devicetag", (deviceTag != null) ? deviceTag : "unknown");
            bundle.putInt("result", result);
            bundle.putString("detail_result", detail);
            // Reporting errors are logged and swallowed, so analytics never breaks an SDK call.
            try {
                AthenaReporter.report(event, bundle);
            } catch (Exception ex) {
                Logger.logWarn("Athena exception: " + ex.toString());
            }
        } else {
            Logger.logWarn("Not support athena");
        }
    }

    public final boolean isMainThread() {
        // Compares threads directly, so it is true only on the main looper's thread, never on a
        // binder or worker thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public final PackageInfo getServerPackageInfo(Context context) {
        if (context == null) {
            Logger.logError("getServerPkgInfo fail, context is null");
            return null;
        }
        // Analytics is started here as well because the support checks can run before init.
        initAthena(context);
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try {
            // Returns null when the server package is not installed; the caught exception is
            // logged.
            return packageManager.getPackageInfo("com.gardevex.securitycom", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.logWarn("getServerPkgInfo fail, exception: " + e.toString());
        }
        return null;
    }

    public final PackageInfo getSupportedServerPackage(Context context) {
        if (context == null) {
            Logger.logError("getServerPkg fail, context is null");
            return null;
        }
        PackageInfo pkgInfo = getServerPackageInfo(context);
        if (pkgInfo == null) {
            Logger.logWarn("getServerPkg fail, server pkg is null");
            return null;
        }
        // The disabled case alone sends an analytics event, carrying the raw application flags as
        // detail.
        if (!pkgInfo.applicationInfo.enabled) {
            Logger.logWarn("getServerPkg fail, server pkg is not enabled");
            reportAnalytics(AthenaReporter.AnalyticsEvent.SDK_DISABLED, 1, "flags:" + pkgInfo.applicationInfo.flags);
            return null;
        }
        int flags = pkgInfo.applicationInfo.flags;
        // FLAG_UPDATED_SYSTEM_APP also accepts a preinstalled package that the user or store has
        // updated.
        if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
            Logger.logWarn("getServerPkg fail, server pkg is not a system app");
            return null;
        }
        return pkgInfo;
    }

    public final boolean isVersionSupported(PackageInfo serverPkgInfo) {
        long serverVersion = getServerVersionCode(serverPkgInfo);
        // Two accepted bands: for example 20 and 999 pass, 1000 through 1051 fail, and 1052
        // passes; a missing package reads as 0 and fails.
        return (serverVersion >= 20L && serverVersion < 1000L)
                || serverVersion >= 1052L;
    }

    public final boolean supportsNewApi(PackageInfo serverPkgInfo) {
        long serverVersion = getServerVersionCode(serverPkgInfo);
        // For example 24499 is too old for the new API path in getNotSupportReasonNew, while 24500
        // qualifies.
        return serverVersion >= 24500L;
    }

    public final boolean isOldVersion(PackageInfo serverPkgInfo) {
        long serverVersion = getServerVersionCode(serverPkgInfo);
        // A null package reads as version 0 and so counts as old.
        return serverVersion < 1000L;
    }

    public final long getServerVersionCode(PackageInfo pkgInfo) {
        if (pkgInfo == null) {
            Logger.logError("getServerPkgVersionCode fail, pkgInfo is null");
            return 0;
        }
        // From API 28 the long version code is used, which includes the high major bits; older
        // systems only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pkgInfo.getLongVersionCode() : pkgInfo.versionCode;
    }

    public final void initAthena(Context context) {
        // The flag is set only after a successful init, so a failed attempt is retried on the next
        // call.
        if (context == null || athenaInited) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                AthenaAnalytics.init(context.getApplicationContext(), "PayTriggerSDK", 1096, false, false);
                AthenaAnalytics.setTest(false);
                athenaInited = true;
            } catch (Exception ex) {
                Logger.logWarn("Athena exception: " + ex.toString());
            }
        } else {
            Logger.logWarn("Can't init athena, not support it");
        }
    }

    public final void initGslb(Context context) {
        // The flag is raised before the asynchronous init so that repeated calls skip it; the
        // failure callback lowers it again so a later call can retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !gslbInited) {
            gslbInited = true;
            GslbSdk.init(context, new String[]{"paytrigger.example"}, new GslbSdk.InitListener() {
                @Override
                public void onInitSuccess(Map<String, String> map) {
                    Logger.logInfo("initGslb success");
                }

                @Override
                public void onInitFail() {
                    Logger.logWarn("initGslb fail");
                    gslbInited = false;
                }
            });
        }
    }

    public final boolean supportsInstallSelfUpdate(Context context, PackageInfo serverPackageInfo, InstallMode mode) {
        long serverVersion = getServerVersionCode(serverPackageInfo);
        switch (mode) {
            case DOWNLOAD_AND_INSTALL:
                // Only the old version band 50 to 999 supports self-update install; for example
                // 1052 is rejected even with the permission.
                return serverVersion >= 50L
                        && serverVersion < 1000L
                        && hasPermission(context, "android.permission.INSTALL_SELF_UPDATES");
            default:
                break;
        }
        return false;
    }

    public final boolean hasPermission(Context context, String permName) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            // Checks the permission of the server package, not of the host app; any throwable
            // counts as not granted.
            return pm.checkPermission(permName, "com.gardevex.securitycom") == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ex) {
            Logger.logWarn("hasPermission permName: " + permName + ", exception: " + ex);
        }
        return false;
    }

    public final boolean isInternalSupported() {
        try {
            // Both the class and a public no-argument setScEnabled must be found through this
            // class's loader; only their existence is tested, nothing is invoked.
            Class cl = Class.forName("com.gardevex.securitycom.SecurityComAccessManager");
            cl.getMethod("setScEnabled");
            return true;
        } catch (ClassNotFoundException ex) {
            Logger.logWarn("enable_InternalSupport, exception: " + ex);
        } catch (Exception ex) {
            Logger.logWarn("enable_InternalSupport , exception: " + ex);
        }
        return false;
    }

    public final boolean enableSecurity() {
        try {
            Class cl = Class.forName("com.gardevex.securitycom.SecurityComAccessManager");
            Method method = cl.getMethod("setScEnabled");
            method.setAccessible(true);
            // A new instance is made with the no-argument constructor and the method is invoked on
            // it. Returning true only means no exception was thrown, so callers recheck the
            // package state.
            method.invoke(cl.newInstance());
            Logger.logDebug("enableSecurity invoke success");
            return true;
        } catch (ClassNotFoundException ex) {
            Logger.logWarn("enableSecurity ClassNotFoundException exception: " + ex);
        } catch (Exception ex) {
            Logger.logWarn("enableSecurity , exception: " + ex);
        }
        return false;
    }

    public final void openBrowser(@NonNull Context context, String url) throws ActivityNotFoundException {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Throws ActivityNotFoundException when no activity resolves the view intent, which
        // updateViaBrowser turns into an enableFail result.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            throw new ActivityNotFoundException();
        }
    }

    public final boolean enableAndCheck(Context context) {
        if (enableSecurity()) {
            // Re-reads the package from the package manager, so the answer reflects the state
            // after the reflective call.
            if (isServerEnabled(context)) {
                Logger.logDebug("enable_Sec enable success");
                return true;
            } else {
                Logger.logDebug("enable_Sec enable still false");
                return false;
            }
        }
        Logger.logDebug("enable_Sec fail");
        return false;
    }

    public final void updateViaBrowser(Context context, IEnableListener listener) {
        // Runs on the main thread. Any earlier package watcher is removed first so only one
        // exists, then the download page is opened and a new watcher is registered.
        postCall(() -> {
            String url = "https://paytrigger.example/pay-trigger/#/download";
            try {
                AppStateManager.getInstance().unregister(context);
                openBrowser(context, url + "?businessType=" + 3);
                AppStateManager.getInstance().register(context, "com.gardevex.securitycom",
                        () -> {
                            AppStateManager.getInstance().unregister(context);
                            // One second after the watched package changes, success sends
                            // enableProcess(100, 100) and then enableSuccess; otherwise enableFail
                            // with ERROR_CODE_NO_ENABLE_FAILED.
                            postCallDelayed(() -> {
                                if (listener != null) {
                                    if (isServerEnabled(context)) {
                                        listener.enableProcess(100, 100);
                                        listener.enableSuccess();
                                        Logger.logWarn("enable_watchAppState true");
                                    } else {
                                        Logger.logWarn("enable_watchAppState false");
                                        listener.enableFail(new Result(ERROR_CODE_NO_ENABLE_FAILED, "enable fail"));
                                    }
                                }
                            }, 1000L);
                        }, -1L);
            } catch (ActivityNotFoundException ex) {
                if (listener != null) {
                    // A reason constant is used here as the result code, signalling that no
                    // browser can open the page.
                    listener.enableFail(new Result(NOT_SUPPORT_REASON_CAN_NOT_UPDATED_MANUALLY, "can not update security manually"));
                }
            }
        });
    }

    public final void postCall(ICallListener listener) {
        // Runs inline when already on the main thread, so the callback happens before this method
        // returns; otherwise the order follows the main handler queue.
        if (isMainThread()) {
            if (listener != null) {
                listener.call();
            }
        } else {
            MainHandler.getInstance().getHandler().post(() -> {
                if (listener != null) {
                    listener.call();
                }
            });
        }
    }

    public final void postCallDelayed(ICallListener listener, long delayMillis) {
        // Runs inline only when on the main thread and the delay is zero or less; every positive
        // delay goes through the handler even on the main thread.
        if (isMainThread() && delayMillis <= 0) {
            if (listener != null) {
                listener.call();
            }
        } else {
            MainHandler.getInstance().getHandler().postDelayed(() -> {
                if (listener != null) {
                    listener.call();
                }
            }, delayMillis);
        }
    }

    public final boolean isServerEnabled(Context context) {
        if (context == null) {
            return false;
        }
        // Only installed and enabled are checked; system status and version are ignored.
        PackageInfo enabledPkgInfo = getServerPackageInfo(context);
        if (enabledPkgInfo == null) {
            return false;
        }
        Logger.logWarn("getServerPkgInfo isEnable " + enabledPkgInfo.applicationInfo.enabled);
        if (!enabledPkgInfo.applicationInfo.enabled) {
            return false;
        }
        return true;
    }

    public enum InstallMode {
        /**
         * The only mode so far; supportsInstallSelfUpdate returns false for anything else.
         */
        DOWNLOAD_AND_INSTALL
    }

    /**
     * Bridges the Android service connection to the SDK state: it stores the binder, starts token
     * retrieval, and reports lost connections as init failures to the last init listener.
     */
    public class ServiceBinder implements ServiceConnection {
        public IInitListener initListener;

        public ServiceBinder(IInitListener listener) {
            setInitListener(listener);
        }

        public void setInitListener(IInitListener listener) {
            initListener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.logInfo("onServiceConnected componentName: " + componentName);
            service = ISecurityService.ServiceStub.asInterface(iBinder);
            // When the bind request was abandoned before the connection arrived, the new binder is
            // released at once instead of being used.
            if (binding) {
                fetchToken(initListener);
            } else {
                release();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A disconnect is reported through initFail even after a successful init; the
            // connection object is kept so the next init reuses it.
            Logger.logInfo("onServiceDisconnected componentName: " + componentName);
            binding = false;
            initialized = false;
            service = null;
            dispatchInitFail(initListener, ERROR_CODE_DISCONNECTED, describeCode(ERROR_CODE_DISCONNECTED));
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            Logger.logWarn("onBindingDied componentName: " + componentName);
            binding = false;
            initialized = false;
            service = null;
            dispatchInitFail(initListener, ERROR_CODE_BINDING_DIED, describeCode(ERROR_CODE_BINDING_DIED));
        }
    }

    /**
     * One class serves three broadcast types; each instance fills only the listener slot for its
     * type and leaves the others null.
     */
    public class CallbackReceiver extends BroadcastReceiver {
        public IPermissionRequestListener permissionListener;
        public IPrivacyPolicyRequestListener privacyListener;
        public IDownloadAndInstallListener installListener;

        public CallbackReceiver(IPermissionRequestListener permissionListener, IPrivacyPolicyRequestListener privacyListener, IDownloadAndInstallListener installListener) {
            setListeners(permissionListener, privacyListener, installListener);
        }

        public void setListeners(IPermissionRequestListener permissionListener, IPrivacyPolicyRequestListener privacyListener, IDownloadAndInstallListener installListener) {
            this.permissionListener = permissionListener;
            this.privacyListener = privacyListener;
            this.installListener = installListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                boolean isPermissionAction = false;
                boolean isPrivacyPolicyAction = false;
                if (isInstallAction(action)) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        int status = bundle.getInt(PackageInstaller.EXTRA_STATUS);
                        String message = bundle.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                        Logger.logInfo("action: " + action + ", status: " + status + ", message: " + message);
                        // Success, pending user action and storage failure all count as install
                        // success and call installSuccess; any other status goes to installFail
                        // with the status as the reason. Without extras nothing is delivered.
                        if (status == PackageInstaller.STATUS_SUCCESS || status == PackageInstaller.STATUS_PENDING_USER_ACTION || status == PackageInstaller.STATUS_FAILURE_STORAGE) {
                            dispatchDownloadProgress(1, installListener, 0);
                        } else {
                            dispatchDownloadFail(1, installListener, status, message);
                        }
                    }
                    return;
                } else if ("com.securitycom.REQ_PERM".equals(action)) {
                    isPermissionAction = true;
                } else if ("com.securitycom.PRIVACY_POLICY".equals(action)) {
                    isPrivacyPolicyAction = true;
                }
                // A missing "RESULT" extra reads as false and becomes a failure. An action that
                // matches neither known action delivers nothing after logging.
                boolean result = intent.getBooleanExtra("RESULT", false);
                Logger.logInfo("receiver result: " + result);
                if (result) {
                    if (isPermissionAction) {
                        dispatchPermissionSuccess(permissionListener);
                    }
                    if (isPrivacyPolicyAction) {
                        dispatchPolicySuccess(privacyListener);
                    }
                } else {
                    if (isPermissionAction) {
                        dispatchPermissionFail(permissionListener, ERROR_CODE_NO_PERMISSION, describeCode(ERROR_CODE_NO_PERMISSION));
                    }
                    if (isPrivacyPolicyAction) {
                        dispatchPolicyFail(privacyListener, ERROR_CODE_NOT_SIGN_PRIVACY_POLICY, describeCode(ERROR_CODE_NOT_SIGN_PRIVACY_POLICY));
                    }
                }
            }
        }

        public final boolean isInstallAction(String action) {
            // The custom install action and the system package added and replaced actions are all
            // handled as install results.
            return "com.securitycom.action.INSTALL_SELF_UPDATES".equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action);
        }
    }

}
