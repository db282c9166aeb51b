/*
 * Robolectric tests that run the SDK against an installed security component and set its version
 * name, version code, enabled state, system flag and permissions per case. Each test asserts the
 * exact sequence of listener calls, recorded as text such as "getStatusFail -4". Most tests
 * install and init through initWith, call one SDK method, and compare what is recorded immediately
 * with what arrives after idle() or idleFor(ms). Together they cover init, registration, queries,
 * permission and policy requests, support checks, updates and release, along with the version-name
 * and version-code thresholds each call needs.
 */
package security.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.gardevex.securitycom.SecurityServiceStandIn;
import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.SecurityComManager.IActivateListener;
import com.gardevex.securitycomsdk.SecurityComManager.IDeviceLockInfoListener;
import com.gardevex.securitycomsdk.SecurityComManager.IDeviceTagListener;
import com.gardevex.securitycomsdk.SecurityComManager.IDownloadAndInstallListener;
import com.gardevex.securitycomsdk.SecurityComManager.IInitListener;
import com.gardevex.securitycomsdk.SecurityComManager.IPermissionRequestListener;
import com.gardevex.securitycomsdk.SecurityComManager.IPrivacyPolicyRequestListener;
import com.gardevex.securitycomsdk.SecurityComManager.IRegisterListener;
import com.gardevex.securitycomsdk.SecurityComManager.IStatusListener;
import com.gardevex.securitycomsdk.SecurityComManager.ISyncDataListener;
import com.gardevex.securitycomsdk.SecurityComManager.IUpdateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentJobsTest extends JobsTestBase {
    /**
     * Declaring this permission moves a version-code-500 component from NEED_UPDATED_MANUALLY to
     * NEED_UPDATED and adds API_INSTALL_SELF_UPDATES.
     */
    public static final String SELF_UPDATES = "android.permission.INSTALL_SELF_UPDATES";

    /** Installs a component of that version and inits the SDK with it. */
    public SecurityServiceStandIn initWith(String version, long versionCode, String... permissions) {
        // install takes the version code, whether the package is enabled, and the permissions it
        // declares. initSuccess is expected only after idle().
        SecurityServiceStandIn component = new SecurityServiceStandIn(app, version).install(versionCode, true, permissions);
        sdk.init(app, "app", "secret", record(IInitListener.class));
        idle();
        assertEquals(list("initSuccess"), take());
        return component;
    }

    /**
     * Registration answers synchronously: success is asserted without idling and carries the
     * component's device tag.
     */
    public String register(SecurityServiceStandIn component) {
        sdk.register(record(IRegisterListener.class));
        assertEquals(list("registerSuccess " + component.deviceTag), take());
        return component.deviceTag;
    }

    @Test
    public void initEasilyFailsWithoutTheComponentThenEnablesADisabledOneAndFetchesAToken() {
        sdk.initEasily(app, "app", "secret", record(IInitListener.class));
        idle();
        // With no component installed, initEasily fails with OS_NOT_SUPPORT.
        assertEquals(list("initFail " + SecurityComManager.ERROR_CODE_OS_NOT_SUPPORT), take());

        // The second argument false installs the package disabled, yet initEasily succeeds, so it
        // must switch the package on before fetching the token.
        SecurityServiceStandIn component = new SecurityServiceStandIn(app, "1.1.2.1").install(24500, false);
        sdk.initEasily(app, "app", "secret", record(IInitListener.class));
        idle();
        assertEquals(list("initSuccess"), take());
        assertTrue(sdk.isSupportSecurityCom(app));
        // The token the SDK keeps must be one the component actually issued.
        assertTrue(component.tokens.containsKey(((SecurityComImpl) sdk).token));

        // disabled and not a system app: enabled, then refused as not a system app
        component.install(24500, false);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SecurityServiceStandIn.PACKAGE).applicationInfo.flags &= ~ApplicationInfo.FLAG_SYSTEM;
        sdk.initEasily(app, "app", "secret", record(IInitListener.class));
        idle();
        assertEquals(list("initFail " + SecurityComManager.ERROR_CODE_NOT_SUPPORT_NON_SYSTEM_APP), take());
        // The package stays enabled after the refusal.
        assertTrue(((SecurityComImpl) sdk).isServerEnabled(app));
    }

    @Test
    public void initDecryptsTheTokenOfAComponentBelow1004WithTheAppSecret() {
        SecurityServiceStandIn component = initWith("1.0.0.3", 24500);
        assertTrue(component.tokens.containsKey(((SecurityComImpl) sdk).token));
    }

    @Test
    public void registerActivateAndStatus() {
        SecurityServiceStandIn component = initWith("1.1.2.1", 24500);
        // Tags begin with DT-. activate and getStatus then answer synchronously, with status
        // reading STATUS_ACTIVATED.
        assertTrue(register(component).startsWith("DT-"));
        sdk.activate(record(IActivateListener.class));
        sdk.getStatus(record(IStatusListener.class));
        assertEquals(list("activateSuccess", "getStatusSuccess " + SecurityComManager.STATUS_ACTIVATED), take());
    }

    @Test
    public void registerEasilyOnComponentsBelow1009AsksPolicyThenPermissionsThenRegisters() {
        SecurityServiceStandIn component = initWith("1.0.0.8", 24500);
        sdk.registerEasily(record(IRegisterListener.class));
        idle();
        // each answer comes by callback and again by broadcast: every result is the same success
        assertEquals(list("registerSuccess " + component.deviceTag), take().subList(0, 1));

        component.grantsPermissions = false;
        sdk.registerEasily(record(IRegisterListener.class));
        // Only the first recorded result is checked here. The following idle() and take() drain
        // the repeated broadcast answers, so the next step starts with an empty record.
        assertEquals("registerFail " + SecurityComManager.ERROR_CODE_NO_PERMISSION, take().get(0));
        idle();
        take();

        component.acceptsPrivacyPolicy = false;
        sdk.registerEasily(record(IRegisterListener.class));
        // grantsPermissions is still false at this point. Getting NOT_SIGN_PRIVACY_POLICY rather
        // than NO_PERMISSION shows that the policy is asked before permissions.
        assertEquals("registerFail " + SecurityComManager.ERROR_CODE_NOT_SIGN_PRIVACY_POLICY, take().get(0));
    }

    @Test
    public void registerEasilyIsNotSupportedByComponentsBelowVersionCode1000() {
        initWith("1.1.2.1", 500);
        sdk.registerEasily(record(IRegisterListener.class));
        assertEquals(list("registerFail " + SecurityComManager.ERROR_CODE_NOT_SUPPORT_API), take());
    }

    @Test
    public void syncServerDataRetriesOnceASecondAfterTheServerWasBusy() {
        SecurityServiceStandIn component = initWith("1.1.2.1", 24500);
        register(component);
        // One busy answer: nothing arrives after idle(), and the retry a second later succeeds.
        component.busySyncs = 1;
        sdk.syncServerData(record(ISyncDataListener.class));
        idle();
        assertEquals(list(), take());
        idleFor(1000);
        assertEquals(list("syncDataSuccess"), take());

        // Two busy answers: the single retry meets the second one, and the failure carries
        // REASON_SERVER_BUSY.
        component.busySyncs = 2;
        sdk.syncServerData(record(ISyncDataListener.class));
        idleFor(1000);
        assertEquals(list("syncDataFail " + SecurityServiceStandIn.REASON_SERVER_BUSY), take());
    }

    @Test
    public void queriesReportTheComponentsState() {
        SecurityServiceStandIn component = initWith("1.1.2.1", 24500);
        String tag = register(component);
        component.lockReason = SecurityComManager.LOCK_REASON_SIM_CHANGE | SecurityComManager.LOCK_REASON_TIMEOUT;
        // SIM_CHANGE | TIMEOUT gives 0x0C, i.e. 12, read synchronously from the component.
        assertEquals(0x0C, sdk.getLockedReason());
        assertEquals("1.1.2.1", sdk.getVersion());
        sdk.getDeviceTag(record(IDeviceTagListener.class));
        sdk.getDeviceLockInfo(true, record(IDeviceLockInfoListener.class));
        // Asking with refresh true returns locked=true and the same 12.
        assertEquals(list("getDeviceTagSuccess " + tag, "getDeviceLockInfoSuccess DeviceLockInfo{locked=true, lockReason=12}"), take());
    }

    @Test
    public void queriesNeedInitAndAComponentNewEnoughForThem() {
        sdk.getStatus(record(IStatusListener.class));
        sdk.getDeviceTag(record(IDeviceTagListener.class));
        assertNull(sdk.getVersion());
        // Before init, callbacks fail with -4 and getVersion returns null.
        assertEquals(list("getStatusFail -4", "getDeviceTagFail -4"), take());

        // getDeviceTag needs 1.0.0.4, getDeviceLockInfo 1.1.2.1: parts compare as numbers
        SecurityServiceStandIn component = initWith("1.1.0.10", 24500);
        register(component);
        sdk.getDeviceTag(record(IDeviceTagListener.class));
        sdk.getDeviceLockInfo(false, record(IDeviceLockInfoListener.class));
        assertEquals(list("getDeviceTagSuccess " + component.deviceTag, "getDeviceLockInfoFail -19"), take());
    }

    @Test
    public void permissionAndPolicyRequestsAnswerByCallbackAndByBroadcast() {
        SecurityServiceStandIn component = initWith("1.1.2.1", 24500);
        sdk.requestPermissions(record(IPermissionRequestListener.class));
        // The callback answer arrives at once, and the broadcast answer arrives only after idle(),
        // each recorded as its own requestSuccess.
        assertEquals(list("requestSuccess"), take());
        idle();
        assertEquals(list("requestSuccess"), take());

        component.grantsPermissions = false;
        component.acceptsPrivacyPolicy = false;
        sdk.requestPermissions(record(IPermissionRequestListener.class));
        sdk.requestPrivacyPolicy(record(IPrivacyPolicyRequestListener.class));
        idle();
        // Both callbacks fail first, -7 for permissions and then -16 for the policy, and the
        // broadcasts repeat the two failures in the same order after idle().
        assertEquals(list("requestFail -7", "requestFail -16", "requestFail -7", "requestFail -16"), take());
    }

    @Test
    public void supportChecksReportWhatStandsInTheWay() {
        assertFalse(sdk.isSupportSecurityComNew(app));
        assertEquals(SecurityComManager.NOT_SUPPORT_REASON_NOT_EXIST, sdk.getNotSupportReason(app));
        assertEquals(SecurityComManager.NOT_SUPPORT_REASON_NOT_EXIST, sdk.getNotSupportReasonNew(app));

        SecurityServiceStandIn component = new SecurityServiceStandIn(app, "1.1.2.1").install(24500, true);
        assertTrue(sdk.isSupportSecurityComNew(app));
        // An enabled system package with version code 24500 gives no reason at all.
        assertEquals(0, sdk.getNotSupportReasonNew(app));

        component.install(24500, false);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SecurityServiceStandIn.PACKAGE).applicationInfo.flags &= ~ApplicationInfo.FLAG_SYSTEM;
        assertFalse(sdk.isSupportSecurityComNew(app));
        // Reasons are bits, so a package that is both disabled and non-system reports the two
        // values OR'd together.
        assertEquals(SecurityComManager.NOT_SUPPORT_REASON_DISABLED | SecurityComManager.NOT_SUPPORT_REASON_NON_SYSTEM_APP,
                sdk.getNotSupportReason(app));

        // versions 1000..1051 are not supported; below 1000 only with self updates
        component.install(1010, true);
        // 1010 falls inside the unsupported range 1000 to 1051.
        assertEquals(SecurityComManager.NOT_SUPPORT_REASON_NEED_UPDATED_MANUALLY, sdk.getNotSupportReasonNew(app));
        component.install(500, true);
        // Code 500 without the self-update permission needs a manual update and exposes no APIs.
        assertEquals(SecurityComManager.NOT_SUPPORT_REASON_NEED_UPDATED_MANUALLY, sdk.getNotSupportReasonNew(app));
        assertEquals(0, sdk.getSupportedApis(app));
        component.install(500, true, SELF_UPDATES);
        // Declaring SELF_UPDATES turns the same code 500 into NEED_UPDATED and exposes
        // API_INSTALL_SELF_UPDATES.
        assertEquals(SecurityComManager.NOT_SUPPORT_REASON_NEED_UPDATED, sdk.getNotSupportReasonNew(app));
        assertEquals(SecurityComManager.API_INSTALL_SELF_UPDATES, sdk.getSupportedApis(app));
        // These are the SDK's own version code and name, not the component's.
        assertEquals(11001, sdk.getSdkVersionCode());
        assertEquals("1.1.0.1", sdk.getSdkVersionName());
    }

    @Test
    public void enableTurnsTheComponentOn() {
        new SecurityServiceStandIn(app, "1.1.2.1").install(24500, false);
        // Installed disabled, the component is unsupported until enable switches it on.
        assertFalse(sdk.isSupportSecurityCom(app));
        sdk.enable(app);
        assertTrue(sdk.isSupportSecurityCom(app));
    }

    @Test
    public void downloadAndInstallReportsProgressThenInstallSuccessAfterThePackageBroadcast() {
        initWith("1.1.2.1", 500, SELF_UPDATES);
        sdk.downloadAndInstall(record(IDownloadAndInstallListener.class));
        // Progress 0, 50 and 100 are recorded without idling, and installSuccess arrives only
        // after a second has passed.
        assertEquals(list("downloadProgress 0", "downloadProgress 50", "downloadProgress 100"), take());
        idleFor(1000);
        assertEquals(list("installSuccess"), take());
    }

    @Test
    public void downloadAndInstallNeedsAnOldComponentHoldingSelfUpdates() {
        initWith("1.1.2.1", 500);
        sdk.downloadAndInstall(record(IDownloadAndInstallListener.class));
        // Without SELF_UPDATES, the version-code-500 component cannot update itself, so the
        // download fails with NOT_SUPPORT_API.
        assertEquals(list("downloadFail " + SecurityComManager.ERROR_CODE_NOT_SUPPORT_API), take());
    }

    @Test
    public void updateInternalInitsThenHasTheComponentUpdateItself() {
        new SecurityServiceStandIn(app, "1.1.2.1").install(500, true, SELF_UPDATES);
        sdk.updateInternal(app, "app", "secret", record(IUpdateListener.class));
        idleFor(1000);
        // Progress is reported as current and total, from 0 of 100 to 100 of 100, followed by
        // updateSuccess.
        assertEquals(list("updateProcess 0 100", "updateProcess 50 100", "updateProcess 100 100", "updateSuccess"), take());
    }

    @Test
    public void updateManuallyOpensTheDownloadPageThenWaitsForThePackage() {
        new SecurityServiceStandIn(app, "1.1.2.1").install(24500, true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.updateManually(host, record(IUpdateListener.class));
        idle();
        // No activity resolves the download page yet, so the update fails with 32.
        assertEquals(list("updateFail 32"), take());

        // Adding an activity that handles https VIEW intents lets the download page open, and the
        // started intent's data is checked.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        sdk.updateManually(host, record(IUpdateListener.class));
        idle();
        assertEquals("https://paytrigger.example/pay-trigger/#/download?businessType=3",
                shadowOf(host).getNextStartedActivity().getDataString());
        // Opening the page reports nothing yet; the listener waits for the package.
        assertEquals(list(), take());
        // the update the user installed from the page, enabled within the second after its broadcast
        app.getPackageManager().setApplicationEnabledSetting(SecurityServiceStandIn.PACKAGE, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", SecurityServiceStandIn.PACKAGE, null)));
        // The replace broadcast arrives while the package is disabled, and nothing is reported.
        idle();
        app.getPackageManager().setApplicationEnabledSetting(SecurityServiceStandIn.PACKAGE, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        assertEquals(list(), take());
        idleFor(1000);
        // Once the package is enabled again, the check a second later reports 100 of 100 and then
        // success.
        assertEquals(list("updateProcess 100 100", "updateSuccess"), take());
    }

    @Test
    public void releaseUnbindsAndForgetsTheSession() {
        initWith("1.1.2.1", 24500);
        sdk.release();
        // One connection is unbound, and afterwards the SDK behaves as it did before init.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(sdk.getVersion());
        sdk.getStatus(record(IStatusListener.class));
        assertEquals(list("getStatusFail -4"), take());

        // a release after the component's process died still unbinds
        initWith("1.1.2.1", 24500);
        ((SecurityComImpl) sdk).connection.onServiceDisconnected(new ComponentName(SecurityServiceStandIn.PACKAGE, "SecurityService"));
        sdk.release();
        // The unbind count carries over from the first session, hence 2.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aBinderWithNoLocalInterfaceIsCalledThroughTheProxy() {
        SecurityServiceStandIn component = new SecurityServiceStandIn(app, "1.1.2.1").install(24500, true);
        // Clearing the local interface makes queryLocalInterface return null, so asInterface wraps
        // the binder in a Proxy, and the calls below are marshalled through Proxy.call.
        component.attachInterface(null, ISecurityService.ServiceStub.DESCRIPTOR);
        component.lockReason = SecurityComManager.LOCK_REASON_TIMEOUT;
        sdk.init(app, "app", "secret", record(IInitListener.class));
        idle();
        assertEquals(list("initSuccess"), take());
        assertTrue(((SecurityComImpl) sdk).service instanceof ISecurityService.ServiceStub.Proxy);
        register(component);
        sdk.getDeviceLockInfo(true, record(IDeviceLockInfoListener.class));
        // The TIMEOUT bit, 8, comes back intact through the parcels, both inside the lock info and
        // from getLockedReason.
        assertEquals(list("getDeviceLockInfoSuccess DeviceLockInfo{locked=true, lockReason=8}"), take());
        assertEquals(SecurityComManager.LOCK_REASON_TIMEOUT, sdk.getLockedReason());
    }
}
