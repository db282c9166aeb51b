/*
 * Opens the system install screen for a downloaded APK. installApkFromPath wraps a path in a File,
 * and installApk skips missing files and starts the intent built by createInstallIntent. A failed
 * start is logged instead of thrown.
 */
package security.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkInstaller {

    public static void installApkFromPath(String path, Context context) {
        File file = new File(path);
        installApk(file, context);
    }

    public static void installApk(File file, Context context) {
        if (!isFileValid(file)) {
            return;
        }
        Logger.logInfo("installApp");
        try {
            // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, which startActivity
            // requires when called from outside an Activity.
            Intent intent = createInstallIntent(file, !(context instanceof Activity), context);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.logError("installApp exception: " + e.toString());
        }
    }

    public static boolean isFileValid(File file) {
        return file != null && file.exists();
    }

    public static Intent createInstallIntent(File file, boolean isOtherContext, Context context) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        // The URI comes from a FileProvider whose authority is the app package name plus
        // ".scorpio.sdk.fileprovider". The manifest must declare that provider with a path
        // covering the file, or getUriForFile throws.
        String authority = context.getPackageName() + ".scorpio.sdk.fileprovider";
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        context.grantUriPermission("com.google.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        if (isOtherContext) {
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return install;
    }

}
