/*
 * Example host app, run under Robolectric (mvn test -Dtest=HostExample): puts the stand-ins in
 * place, then calls the SDK's jobs as a host app would and prints what each one returned.
 */
package security.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.gardevex.securitycom.SecurityServiceStandIn;
import com.gardevex.securitycomsdk.SecurityComManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** A listener of that type that prints each callback it gets. */
    @SuppressWarnings("unchecked")
    public static <T> T print(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            System.out.println("  " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            return null;
        });
    }

    public static void step(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(name);
    }

    @Test
    public void run() {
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
        step("release");
        sdk.release();
        step("done");
    }
}
