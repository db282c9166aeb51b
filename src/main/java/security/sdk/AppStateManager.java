/*
 * Keeps one process-wide receiver that watches a single package's added, replaced and changed
 * broadcasts and passes them to a listener through PackageReceiver. register removes any earlier
 * receiver before it builds a new one, so this object holds at most one registered receiver at a
 * time. unregister first releases the receiver's pending timeout and listener, then unregisters it
 * from the given Context.
 */
package security.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.gardevex.securitycomsdk.SecurityComManager;

public class AppStateManager {
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one object.
     */
    public static AppStateManager instance;
    public PackageReceiver receiver;
    public boolean registered = false;

    public static synchronized AppStateManager getInstance() {
        if (instance == null) {
            instance = new AppStateManager();
        }
        return instance;
    }
    public void register(Context context, String packageName, SecurityComManager.AppStateListener listener, long timeout) {
        // If unregister throws, registered stays true and the check below skips creating a second
        // receiver.
        if (registered) {
            unregister(context);
        }
        if (!registered && context != null) {
            // The PackageReceiver constructor starts its timeout countdown at once, even if
            // registerReceiver then fails.
            receiver = new PackageReceiver(packageName, listener, timeout);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            // Package broadcasts carry a package: URI as their data, so a filter without this
            // scheme matches none of them.
            filter.addDataScheme("package");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
                registered = true;
                Logger.logDebug("registerReceiver success");
            } catch (Exception e) {
                Logger.logError("registerReceiver fail: " + e.getMessage());
            }
        }
    }

    public void unregister(Context context) {
        if (registered && receiver != null && context != null) {
            try {
                // Releasing first cancels the timeout and drops the listener even if
                // unregisterReceiver then throws.
                receiver.release();
                context.unregisterReceiver(receiver);
                registered = false;
                receiver = null;
                Log.d("AppStateManager", "unregisterReceiver success");
            } catch (Exception e) {
                Log.e("AppStateManager", "unregisterReceiver fail: " + e.getMessage());
            }
        }
    }
}
