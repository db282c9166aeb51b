/*
 * Example host app, run under Robolectric (mvn test -Dtest=HostExample): puts the stand-ins in
 * place, then calls the SDK's jobs as a host app would and prints what each one returned.
 */
package security.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gardevex.securitycom.SecurityServiceStandIn;
import com.gardevex.securitycomsdk.SecurityComManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import security.sdk.ApkDownloadDialog;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** how many callbacks the listeners have printed */
    public static volatile int callbacks;

    /** A listener of that type that prints each callback it gets. */
    @SuppressWarnings("unchecked")
    public static <T> T print(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            System.out.println("  " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            callbacks++;
            return null;
        });
    }

    /** Runs the main looper until the condition holds (the SDK's HTTP work runs on OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static void step(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(name);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's security component: a system app new enough for the SDK's new API
        new SecurityServiceStandIn(app, "1.1.2.1").install(24500, true);

        SecurityComManager sdk = SecurityComManager.getInstance();
        step("initEasily");
        sdk.initEasily(app, "example-app", "example-secret", print(SecurityComManager.IInitListener.class));
        step("registerEasily");
        sdk.registerEasily(print(SecurityComManager.IRegisterListener.class));
        step("getStatus");
        sdk.getStatus(print(SecurityComManager.IStatusListener.class));
        step("getDeviceTag");
        sdk.getDeviceTag(print(SecurityComManager.IDeviceTagListener.class));
        step("getDeviceLockInfo");
        sdk.getDeviceLockInfo(true, print(SecurityComManager.IDeviceLockInfoListener.class));
        step("getLockedReason\n  " + sdk.getLockedReason());
        step("getVersion\n  " + sdk.getVersion());
        step("syncServerData");
        sdk.syncServerData(print(SecurityComManager.ISyncDataListener.class));
        step("isSupportSecurityComNew\n  " + sdk.isSupportSecurityComNew(app));
        step("getNotSupportReasonNew\n  " + sdk.getNotSupportReasonNew(app));
        step("getSupportedApis\n  " + sdk.getSupportedApis(app));

        // the update server, offering a newer component APK; the GSLB setting points the SDK at it
        File apk = File.createTempFile("security-", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[64 * 1024]);
        UpdateServer server = new UpdateServer(UpdateServer.FORMAL_PRIVATE_KEY, apk, 24600).serve("paytrigger.example");
        step("getLatestApk");
        int seen = callbacks;
        sdk.getLatestApk(app, print(SecurityComManager.ILatestApkListener.class));
        waitFor(() -> callbacks > seen);
        step("launchDownloadComp");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.launchDownloadComp(activity);
        System.out.println("  dialog showing: " + ApkDownloadDialog.instance.isShowing());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        System.out.println("  installer started: " + install.getDataString() + " (" + install.getType() + ")");
        File downloaded = new File(ApkDownloadDialog.getCachePath(activity), apk.getName());
        System.out.println("  downloaded MD5 " + sdk.getFileMD5(downloaded) + ", offered " + server.apkMd5);
        waitFor(() -> ApkDownloadDialog.instance == null);
        System.out.println("  dialog closed: " + (ApkDownloadDialog.instance == null));
        server.close();

        step("release");
        sdk.release();
        step("done");
    }
}
