/*
 * Turns download events into changes on the dialog's progress bar. Progress passes straight
 * through, a failure resets the button to IDLE, and a finished file is checked against the
 * expected MD5 before the installer starts and the dialog closes.
 */
package security.sdk;

import com.gardevex.securitycomsdk.bean.DownloadState;

import java.io.File;

public class ApkDownloadCallback implements HttpManager.DownloadListener {

    public final ApkDownloadDialog dialog;
    public final String md5;
    public final File apkFile;
    public final String url;
    public final long size;


    public ApkDownloadCallback(ApkDownloadDialog dialog, String md5, File apkFile, String url, long size) {
        this.dialog = dialog;
        this.md5 = md5;
        this.apkFile = apkFile;
        this.url = url;
        this.size = size;
    }

    @Override
    public void onDownloadFail(int type) {
        Logger.logInfo("downloadFail type: " + type);
        dialog.downloadProgressBar.setDownloadState(DownloadState.IDLE);
        // Failure type 1 only resets the button. Every other type also posts a network-error toast
        // on the dialog's handler, and the toast is skipped when there is no handler.
        if (type != 1) {
            if (dialog.handler != null) {
                dialog.handler.post(new NetErrorToast(this));
            }
        }
    }

    @Override
    public void onDownloadSuccess() {
        Logger.logInfo("downloadSuccess");
        // 检测apk完整性
        if (!md5.equals(FileMd5Utils.computeFileMd5(apkFile))) {
            if (apkFile.delete()) {
                dialog.downloadApk(url, md5, size);
            } else {
                Logger.logError("delete bad download file fail, do nothing");
            }
        } else {
            dialog.downloadProgressBar.setDownloadProgress(100);
            ApkInstaller.installApkFromPath(apkFile.getAbsolutePath(), dialog.context);
            dialog.dismiss();
        }
    }

    @Override
    public void downloadProgress(int progress) {
        Logger.logInfo("downloadProgress progress: " + progress + "%");
        dialog.downloadProgressBar.setDownloadProgress(progress);
    }
}
