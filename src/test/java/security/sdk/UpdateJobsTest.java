/*
 * Exercises the SDK's update path against local UpdateServer instances. getLatestApk asks a server
 * for its newest APK offer. The download dialog launched from an Activity fetches that APK, checks
 * it and starts an install intent. HttpManager resumes partial downloads and fails refused ones,
 * and PyDownloadProgressBar maps taps to start, stop and install. setUp writes the 20,000-byte APK
 * every server serves and installs the component at versionCode 24500, which offers are compared
 * against.
 */
package security.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.gardevex.securitycom.SecurityServiceStandIn;
import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.SecurityComManager.ILatestApkListener;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.ui.PyDownloadProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import okhttp3.Call;

import security.stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest extends JobsTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every server started through server() is added here, so tearDown closes it even when an
     * assertion fails partway through a test.
     */
    public final List<UpdateServer> servers = new ArrayList<>();
    public File apk;

    @Before
    public void setUp() throws Exception {
        apk = tmp.newFile("security-2.apk");
        byte[] bytes = new byte[20_000];
        // The fixed seed makes the APK bytes, and so the server's MD5 and the resume check,
        // identical in every run.
        new Random(7).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        // The component reports versionCode 24500: the first test expects requests to carry it as
        // scVc, and an offer of 24500 counts as not newer.
        new SecurityServiceStandIn(app, "1.1.2.1").install(24500, true);
        // FileProvider keeps its roots from the first test's app dirs; each test has new ones
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        servers.forEach(UpdateServer::close);
        // These properties live for the whole JVM, so clearing them keeps one test's values from
        // reaching the next; ShadowSystemProperties.reset drops the override made in the
        // test-environment test.
        System.clearProperty("gslb.paytrigger.example");
        System.clearProperty("gslb.test.paytrigger.example");
        ShadowSystemProperties.reset();
    }

    public UpdateServer server(String key, long versionCode, String host) throws Exception {
        // key selects the private key the server holds (formal or test), versionCode is the
        // version it offers, and host is the host name it answers for.
        UpdateServer server = new UpdateServer(key, apk, versionCode).serve(host);
        servers.add(server);
        return server;
    }

    public List<String> latestApk(int env) throws Exception {
        // env goes straight to getLatestApk; here 0 reaches the formal host and 2 the test host.
        // Waiting for the first event, then draining, yields each callback of this one call.
        sdk.getLatestApk(app, env, record(ILatestApkListener.class));
        await(() -> !events.isEmpty());
        return take();
    }

    @Test
    public void getLatestApkReturnsWhatTheServerOffers() throws Exception {
        UpdateServer server = server(UpdateServer.FORMAL_PRIVATE_KEY, 24600, "paytrigger.example");
        assertEquals(list("getLatestApkSuccess LatestApkInfo{url=" + server.address() + "/apk/security-2.apk, md5="
                + server.apkMd5 + ", size=20000, versionCode=24600}"), latestApk(0));
        // lastRequest holds the server's last request as JSON; scVc must equal the 24500 installed
        // in setUp.
        assertEquals(24500, server.lastRequest.get("scVc").getAsLong());
        // each request's 16-character AES key draws on more symbols than the 16 hex digits
        Set<Integer> symbols = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            // Eight keys of 16 characters give up to 128 characters, so more than 16 distinct
            // symbols cannot come from hex digits alone.
            ApkApiClient.buildRequestInfo(app, 0, "/", 24500).getAesKey().chars().forEach(symbols::add);
        }
        assertTrue(symbols.size() > 16);
    }

    @Test
    public void getLatestApkInTheTestEnvUsesTheTestHostAndKey() throws Exception {
        server(UpdateServer.TEST_PRIVATE_KEY, 24600, "test.paytrigger.example");
        assertTrue(latestApk(2).get(0).startsWith("getLatestApkSuccess"));
        // the formal host's server holding the test key can't read the request
        server(UpdateServer.TEST_PRIVATE_KEY, 24600, "paytrigger.example");
        // The unreadable request surfaces as getLatestApkFail with code -1, not as an exception.
        assertEquals(list("getLatestApkFail -1"), latestApk(0));
        // the dialog asks the test host when the system property says so
        ShadowSystemProperties.override("debug.securitycomsdk.env", "test");
        UpdateServer testServer = server(UpdateServer.TEST_PRIVATE_KEY, 24600, "test.paytrigger.example");
        launchDialog();
        // A new test-host server is awaited, not the earlier one, so its lastRequest becomes
        // non-null only through the dialog's own request; the dialog then clears its static
        // instance.
        await(() -> testServer.lastRequest != null && ApkDownloadDialog.instance == null);
    }

    public Activity launchDialog() {
        // setup() takes the Activity through create, start and resume so it can host the dialog.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.launchDownloadComp(host);
        return host;
    }

    @Test
    public void theDownloadDialogDownloadsChecksAndInstallsTheApk() throws Exception {
        UpdateServer server = server(UpdateServer.FORMAL_PRIVATE_KEY, 24600, "paytrigger.example");
        Activity host = launchDialog();
        // The dialog is already showing when launchDownloadComp returns, before any network work
        // has finished.
        assertTrue(ApkDownloadDialog.instance.isShowing());
        // The install intent is the sign that the download and its check are done; peek leaves the
        // intent for getNextStartedActivity to take.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent install = shadowOf(host).getNextStartedActivity();
        // The data is a FileProvider content URI for the APK in the dialog's cache path, and the
        // type is the package-archive MIME type.
        assertEquals("content://com.gardevex.securitycomsdk.scorpio.sdk.fileprovider/scorpio_external_cache/security-2.apk",
                install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File downloaded = new File(ApkDownloadDialog.getCachePath(host), "security-2.apk");
        // The downloaded file must carry the server's MD5, so the file handed to the installer is
        // the offered one.
        assertEquals(server.apkMd5, sdk.getFileMD5(downloaded));
        // The dialog clears its static instance once it closes after starting the install.
        await(() -> ApkDownloadDialog.instance == null);
    }

    @Test
    public void theDownloadDialogClosesWhenTheOfferIsNotNewerThanTheComponent() throws Exception {
        server(UpdateServer.FORMAL_PRIVATE_KEY, 24500, "paytrigger.example");
        Activity host = launchDialog();
        // The offer of 24500 equals the installed versionCode, so no download starts: the dialog
        // closes and shows a toast, and no install intent is started.
        await(() -> ApkDownloadDialog.instance == null && ShadowToast.shownToastCount() > 0);
        assertEquals(host.getString(R.string.scorpio_no_newer_component), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aCachedApkOfTheRightSizeButOtherContentIsDownloadedAgain() throws Exception {
        UpdateServer server = server(UpdateServer.FORMAL_PRIVATE_KEY, 24600, "paytrigger.example");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File cached = new File(ApkDownloadDialog.getCachePath(host), "security-2.apk");
        cached.getParentFile().mkdirs();
        // 20,000 zero bytes match the offered size but not its MD5. The same path holds the
        // server's bytes afterwards, so a size match alone does not count as a finished download.
        Files.write(cached.toPath(), new byte[20_000]);
        sdk.launchDownloadComp(host);
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(server.apkMd5, sdk.getFileMD5(cached));
    }

    @Test
    public void httpManagerResumesAPartlyWrittenFileAndFailsOnARefusedUrl() throws Exception {
        UpdateServer server = server(UpdateServer.FORMAL_PRIVATE_KEY, 24600, "paytrigger.example");
        byte[] whole = Files.readAllBytes(apk.toPath());
        File part = tmp.newFile("part.apk");
        // The part file holds 12,000 of the 20,000 bytes, so the resumed download starts at 12,000
        // / 20,000 = 60%, which the first progress event shows.
        Files.write(part.toPath(), Arrays.copyOf(whole, 12_000));
        HttpManager.getInstance().setDownloadListener(record(HttpManager.DownloadListener.class));
        HttpManager.getInstance().get(server.address() + server.apkPath, part.getAbsolutePath());
        await(() -> events.contains("onDownloadSuccess"));
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
        List<String> progress = take();
        // Only the ending is fixed: 100% then success; the number of progress events before it is
        // not checked.
        assertEquals(list("downloadProgress 100", "onDownloadSuccess"), progress.subList(progress.size() - 2, progress.size()));
        assertEquals("downloadProgress 60", progress.get(0));

        // a URL that the server refuses is a failure, not an empty download
        HttpManager.getInstance().get(server.address() + "/apk/missing.apk", tmp.newFile("missing.apk").getAbsolutePath());
        await(() -> !events.isEmpty());
        // The single event also shows that no progress or success was recorded for the refused
        // URL.
        assertEquals(list("onDownloadFail 0"), take());
    }

    @Test
    public void aSecondDownloadKeepsItsCallWhenTheFirstOneIsCancelled() throws Exception {
        // The socket never accepts, so connections wait in its backlog unanswered, and neither
        // download can finish or report.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String base = "http://127.0.0.1:" + silent.getLocalPort();
            HttpManager http = HttpManager.getInstance();
            http.setDownloadListener(record(HttpManager.DownloadListener.class));
            http.get(base + "/a.apk", tmp.newFile("a.apk").getAbsolutePath());
            http.get(base + "/b.apk", tmp.newFile("b.apk").getAbsolutePath());
            // Read straight after the second get, this is the second download's Call.
            Call second = http.call;
            // Once one call is running, the first has ended; the checks that follow show its end
            // did not overwrite the stored call or URL.
            await(() -> http.client.dispatcher().runningCallsCount() == 1);
            assertEquals(second, http.call);
            assertEquals(base + "/b.apk", http.getUrl);
            // No event at all: the ended first download reported neither failure nor success.
            assertEquals(list(), take());
            // The remaining call is cancelled before the try block closes the socket.
            http.cancelCall();
        }
    }

    @Test
    public void aTapOnTheBarPausesResumesAndInstalls() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PyDownloadProgressBar bar = new PyDownloadProgressBar(host);
        bar.setDownloadActionListener(record(PyDownloadProgressBar.DownloadActionListener.class));
        bar.updateProgress(40);
        // Setting progress alone leaves the bar IDLE; only a click moves it to RUNNING.
        assertEquals(DownloadState.IDLE, bar.downloadState);
        bar.performClick();
        assertEquals(DownloadState.RUNNING, bar.downloadState);
        // A second click returns RUNNING to IDLE, recording stop after start.
        bar.performClick();
        assertEquals(DownloadState.IDLE, bar.downloadState);
        bar.setDownloadProgress(100);
        // Progress 100 moves the bar to COMPLETED, and a click in that state records install
        // instead of start.
        assertEquals(DownloadState.COMPLETED, bar.downloadState);
        bar.performClick();
        // Three clicks give exactly three events, one per click, in click order.
        assertEquals(list("start", "stop", "install"), take());
    }
}
