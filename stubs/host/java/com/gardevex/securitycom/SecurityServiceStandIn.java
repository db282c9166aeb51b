/*
 * Stand-in for the security component's service: the system app com.gardevex.securitycom, bound
 * by the SDK with action com.securitycom.action.SERVICE_API. It keeps its own state (the tokens it
 * issued, the device tag it made, status bits, lock reason, its version) and answers each call
 * through the caller's callback binder, over transact. install() puts its package into
 * Robolectric's PackageManager and routes the SDK's bind intent to it.
 */
package com.gardevex.securitycom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.bean.DeviceLockInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import security.sdk.ISecurityService;
import security.sdk.SecretCodec;
import security.sdk.VersionComparer;

public class SecurityServiceStandIn extends ISecurityService.ServiceStub {
    public static final String PACKAGE = "com.gardevex.securitycom";
    /** sync answer while the component's server is busy; the SDK retries it once */
    public static final int REASON_SERVER_BUSY = 71007;

    public final Application app;
    /** the component's own API version, as getVersion reports it */
    public String version;
    /** token -> appId */
    public final Map<String, String> tokens = new HashMap<>();
    public String deviceTag;
    public int status;
    /** LOCK_REASON_* bits; the device is locked while any is set */
    public int lockReason;
    /** how many more sync requests are answered with REASON_SERVER_BUSY */
    public int busySyncs;
    /** what the user answers to the permission and privacy policy requests */
    public boolean grantsPermissions = true;
    public boolean acceptsPrivacyPolicy = true;

    public SecurityServiceStandIn(Application app, String version) {
        this.app = app;
        this.version = version;
    }

    /**
     * Installs the component as a system app of this versionCode, enabled or not, holding the given
     * permissions, and routes the SDK's bind intent to this service.
     */
    public SecurityServiceStandIn install(long versionCode, boolean enabled, String... grantedPermissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = version;
        info.setLongVersionCode(versionCode);
        info.requestedPermissions = grantedPermissions;
        info.requestedPermissionsFlags = new int[grantedPermissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent bind = new Intent("com.securitycom.action.SERVICE_API").setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PACKAGE, PACKAGE + ".SecurityService"), this);
        // as on a device, unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return this;
    }

    /** Calls the callback binder: code 1 success with its values, code 2 failure (reason, message). */
    public static void answer(IBinder callback, int code, Object... values) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(callback.getInterfaceDescriptor());
            for (Object value : values) {
                if (value instanceof Integer) {
                    data.writeInt((Integer) value);
                } else if (value instanceof Parcelable) {
                    data.writeInt(1);
                    ((Parcelable) value).writeToParcel(data, 0);
                } else {
                    data.writeString((String) value);
                }
            }
            callback.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public static void fail(IBinder callback, int reason, String message) throws RemoteException {
        answer(callback, 2, reason, message);
    }

    /** Answers a bad token itself; true when the caller holds a token this service issued. */
    public boolean checkToken(String appId, String token, IBinder callback) throws RemoteException {
        if (token != null && appId != null && appId.equals(tokens.get(token))) {
            return true;
        }
        fail(callback, SecurityComManager.ERROR_CODE_BAD_TOKEN, "Bad token");
        return false;
    }

    @Override
    public void getToken(String appId, String appSecret, String packageName, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
        if (appSecret == null || appSecret.isEmpty()) {
            fail(callback, SecurityComManager.ERROR_CODE_BAD_APPSECRET, "Bad appSecret");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, appId);
        if (VersionComparer.compare(version, "1.0.0.4") < 0) {
            try {
                token = SecretCodec.encrypt(token, SecretCodec.deriveKey(appSecret));
            } catch (Exception e) {
                fail(callback, SecurityComManager.ERROR_CODE_UNKNOWN, e.toString());
                return;
            }
        }
        answer(callback, 1, token);
    }

    @Override
    public String getVersion(int sdkVersionCode, String sdkVersionName) {
        return version;
    }

    @Override
    public void getStatus(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
        if (checkToken(appId, token, callback)) {
            answer(callback, 1, status);
        }
    }

    @Override
    public int getLockReason(int sdkVersionCode, String sdkVersionName) {
        return lockReason;
    }

    @Override
    public void register(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
        if (checkToken(appId, token, callback)) {
            if (deviceTag == null) {
                deviceTag = "DT-" + UUID.randomUUID();
            }
            answer(callback, 1, deviceTag);
        }
    }

    @Override
    public void registerEasily(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
        register(appId, token, sdkVersionCode, sdkVersionName, callback);
    }

    @Override
    public void activate(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
        if (!checkToken(appId, token, callback)) {
            return;
        }
        if (deviceTag == null) {
            fail(callback, SecurityComManager.ERROR_CODE_NULL_DEVICETAG, "Not registered");
            return;
        }
        status |= SecurityComManager.STATUS_ACTIVATED;
        answer(callback, 1);
    }

    @Override
    public void syncData(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
        if (!checkToken(appId, token, callback)) {
            return;
        }
        if (busySyncs > 0) {
            busySyncs--;
            fail(callback, REASON_SERVER_BUSY, "Server busy");
        } else if (deviceTag == null) {
            fail(callback, SecurityComManager.ERROR_CODE_NULL_DEVICETAG, "Not registered");
        } else {
            answer(callback, 1);
        }
    }

    @Override
    public void requestPermission(int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
        reportRequest(callback, "com.securitycom.REQ_PERM", grantsPermissions, SecurityComManager.ERROR_CODE_NO_PERMISSION);
    }

    @Override
    public void requestPrivacyPolicy(int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
        reportRequest(callback, "com.securitycom.PRIVACY_POLICY", acceptsPrivacyPolicy, SecurityComManager.ERROR_CODE_NOT_SIGN_PRIVACY_POLICY);
    }

    /** Answers a request through the callback, then sends the user's answer as a broadcast too. */
    public void reportRequest(IBinder callback, String action, boolean result, int refusal) throws RemoteException {
        if (result) {
            answer(callback, 1);
        } else {
            fail(callback, refusal, "Refused by the user");
        }
        app.sendBroadcast(new Intent(action).putExtra("RESULT", result));
    }

    @Override
    public void getDeviceTag(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
        if (!checkToken(appId, token, callback)) {
            return;
        }
        if (deviceTag == null) {
            fail(callback, SecurityComManager.ERROR_CODE_NULL_DEVICETAG, "Not registered");
        } else {
            answer(callback, 1, deviceTag);
        }
    }

    @Override
    public void getDeviceLockInfo(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback, boolean refresh) throws RemoteException {
        if (checkToken(appId, token, callback)) {
            answer(callback, 1, new DeviceLockInfo(lockReason != 0, lockReason));
        }
    }

    /** Reports download progress to 100, then "installs" itself: the package-replaced broadcast. */
    @Override
    public void downloadAndInstall(String appId, String token, int sdkVersionCode, String sdkVersionName, IBinder callback) throws RemoteException {
        if (!checkToken(appId, token, callback)) {
            return;
        }
        for (int percent = 0; percent <= 100; percent += 50) {
            answer(callback, 1, percent);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", PACKAGE, null)));
    }
}
