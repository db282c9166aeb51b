/*
 * Gives each Robolectric test a fresh SecurityComManager and a way to watch listener callbacks and
 * drive the main looper. resetSdk nulls four static singletons before each test, then takes a new
 * manager. record builds a proxy for any listener interface whose calls land as strings in the
 * shared events list, and take drains that list. await repeatedly idles the main looper and polls
 * a condition until it holds or ten seconds pass.
 */
package security.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.gardevex.securitycomsdk.SecurityComManager;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A fresh SDK singleton per test, and listeners that record each callback as "method args". */
public abstract class JobsTestBase {
    public Application app;
    public SecurityComManager sdk;
    /**
     * Proxy calls can arrive on other threads, so record and take both lock on this list before
     * touching it.
     */
    public final List<String> events = new ArrayList<>();

    @Before
    public void resetSdk() {
        // The singletons are cleared before getInstance so that this call, and later getInstance
        // calls on the other classes, cannot return objects left from an earlier test.
        SecurityComManager.instance = null;
        AppStateManager.instance = null;
        HttpManager.instance = null;
        ApkDownloadDialog.instance = null;
        app = RuntimeEnvironment.getApplication();
        sdk = SecurityComManager.getInstance();
    }

    @SuppressWarnings("unchecked")
    public <T> T record(Class<T> type) {
        // Each call becomes one string: the method name, then each argument after a space, with a
        // Result replaced by its code; a Result of code -1 passed to getLatestApkFail records
        // "getLatestApkFail -1". Returning null limits the proxy to methods returning void or an
        // object.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String event = method.getName();
            // A method with no parameters gets null args, so it records its bare name, such as
            // "onDownloadSuccess".
            for (Object arg : args == null ? new Object[0] : args) {
                event += " " + (arg instanceof SecurityComManager.Result ? ((SecurityComManager.Result) arg).getCode() : arg);
            }
            synchronized (events) {
                events.add(event);
            }
            return null;
        });
    }

    /** The recorded events, then forgets them. */
    public List<String> take() {
        synchronized (events) {
            // Copying and clearing under one lock means an event added concurrently is neither
            // lost nor returned twice.
            List<String> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (work on OkHttp's threads posts to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked right after idling, so one that already holds returns without
        // sleeping; the 10 ms sleep gives background threads time before the next idle.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    public static List<String> list(String... events) {
        return Arrays.asList(events);
    }
}
