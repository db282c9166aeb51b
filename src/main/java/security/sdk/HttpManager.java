/*
 * A singleton around one OkHttpClient that runs a single request at a time. That request is either
 * a GET that downloads, and can resume, a file on disk, or a POST whose response goes to a
 * listener. get and post share one call field, so starting either cancels whatever call is in
 * flight. getUrl and postUrl hold the current URL, so a repeat of that URL is dropped while a call
 * exists. Results reach downloadListener or postListener on OkHttp's background threads.
 */
package security.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpManager {
    public final OkHttpClient client = new OkHttpClient();
    /**
     * The single in-flight call, shared by get and post; callbacks compare their own call with it
     * to learn whether a newer request has replaced them.
     */
    public Call call;
    public DownloadListener downloadListener;
    public PostListener postListener;
    public static HttpManager instance;
    public String getUrl;
    public String postUrl;
    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only call is cleared here; the cancelled get's onFailure then sees call as null, so it still
     * clears getUrl and reports to downloadListener.
     */
    public void cancelCall() {
        if (call != null) {
            Logger.logInfo("mCall cancel: " + call);
            call.cancel();
            call = null;
        }
    }
    public void get(String url, String saveFile) {
        Logger.logInfo("get enter url: " + url + ", mGetUrl: " + this.getUrl + ", mCall: " + call);
        if (url == null)
            return;
        if (call != null) {
            // A second get for the URL already in flight is ignored; any other URL replaces the
            // running call.
            if (url.equals(this.getUrl)) {
                Logger.logWarn("get url: " + url + ", mGetUrl: " + this.getUrl);
                return;
            }
        }
        this.getUrl = url;
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        // Cancelling the previous call makes its callback fire onFailure; that callback leaves the
        // new call and getUrl alone.
        if (call != null)
            call.cancel();
        call = client.newCall(request);
        Logger.logInfo("mCall start: " + call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String errorString = e.toString();
                Logger.logError(HttpManager.this.call + " get onFailure exception: " + errorString);
                // A call replaced by a newer request returns here without touching state or the
                // listener.
                if (HttpManager.this.call != null && HttpManager.this.call != call)
                    return;
                HttpManager.this.call = null;
                HttpManager.this.getUrl = null;
                int type = 0;
                // Type 1 marks a cancelled call and 0 any other failure, judged only from the
                // exception text.
                if (errorString.contains("Canceled")) {
                    type = 1;
                }
                if (downloadListener != null)
                    downloadListener.onDownloadFail(type);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.logInfo("get onResponse, " + HttpManager.this.call);
                InputStream is = null;
                byte[] buf = new byte[128];
                int len = 0;
                long total = 0;
                long dlLength = 0;
                FileOutputStream fos = null;
                try {
                    ResponseBody body = response.body();
                    // Returning here still runs the finally block, which clears getUrl.
                    if (body == null || !response.isSuccessful()) {
                        Logger.logError("onResponse body is null or code is " + response.code());
                        if (body != null)
                            body.close();
                        if (downloadListener != null)
                            downloadListener.onDownloadFail(0);
                        return;
                    }
                    // contentLength is -1 when the server sends no length; no progress is reported then.
                    total = body.contentLength();
                    is = body.byteStream();
                    // saveFile holds the bytes already downloaded, and its length is where the
                    // download resumes.
                    File halfFile = new File(saveFile);
                    dlLength = halfFile.length();
                    // For example, a 1000-byte file with a contentLength of 1000 is reported as
                    // done without reading the body.
                    if (dlLength == total) {
                        if (downloadListener != null)
                            downloadListener.onDownloadSuccess();
                        return;
                    }

                    // The request has no Range header, so the server sends the body from byte 0.
                    // The bytes already saved are skipped in the stream and only the rest is
                    // appended; with 400 of 1000 bytes saved, 400 are skipped and 600 appended.
                    is.skip(dlLength);
                    fos = new FileOutputStream(halfFile, true);
                    while ((len = is.read(buf)) != -1) {
                        dlLength += len;
                        fos.write(buf, 0, len);
                        // The percentage is computed in long before the cast; 600 of 1000 bytes
                        // gives 100 * 600 / 1000 = 60.
                        if (downloadListener != null && total > 0)
                            downloadListener.downloadProgress((int)(100 * dlLength / total));
                    }
                    if (downloadListener != null) {
                        downloadListener.onDownloadSuccess();
                        Logger.logError("downloadSuccess mCall: " + HttpManager.this.call);
                    }
                } catch (IOException e) {
                    String errorString = e.toString();
                    int type = 0;
                    // Type 1 means the socket was closed or the call cancelled, 2 a connection
                    // abort, and 0 anything else, all judged from the exception text.
                    if (errorString.contains("Socket closed") || errorString.contains("CANCEL")) {
                        type = 1;
                    } else if (errorString.contains("Software caused connection abort")) {
                        type = 2;
                    }

                    // The failure reaches the listener only while this call is still current or no
                    // call is set.
                    if (downloadListener != null && (HttpManager.this.call == null || HttpManager.this.call == call))
                        downloadListener.onDownloadFail(type);
                    Logger.logError("onResponse exception: " + errorString + ", type: " + type);
                    e.printStackTrace();
                } finally {
                    // The file stream is flushed and closed before the body stream, whichever way
                    // the try block ended.
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            Logger.logError("onResponse fos exception: " + e.toString());
                            e.printStackTrace();
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Logger.logError("onResponse is exception: " + e.toString());
                            e.printStackTrace();
                        }
                    }
                    // Clearing getUrl lets the same URL be requested again; call itself is not
                    // cleared on a successful response. A call that a newer get replaced leaves it.
                    if (HttpManager.this.call == null || HttpManager.this.call == call)
                        HttpManager.this.getUrl = null;
                }
            }
        });
    }
    public void post(String url, RequestBody body) {
        Logger.logInfo("post enter url: " + url + ", mPostUrl: " + this.postUrl + ", mCall: " + call);
        // Unlike get, a null url is not rejected here and reaches the request builder.
        if (call != null && url != null) {
            // The same URL is dropped only while some call exists, which may be a running get
            // rather than a post.
            if (url.equals(this.postUrl)) {
                Logger.logWarn("post url: " + url + ", mPostUrl: " + this.postUrl);
                return;
            }
        }
        this.postUrl = url;
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();
        // The cancelled call may be a running download; its get callbacks then see a different
        // current call.
        if (call != null)
            call.cancel();
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
                // Clears call and postUrl whichever call failed, then passes the exception to
                // postListener.
                HttpManager.this.call = null;
                HttpManager.this.postUrl = null;
                String exceptionInfo = e.toString();
                Logger.logError("post onFailure exception: " + exceptionInfo);
                if (postListener != null)
                    postListener.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.logInfo("post onResponse");
                // call is left set, and the response is handed to postListener unread and not
                // closed here.
                HttpManager.this.postUrl = null;
                if (postListener != null)
                    postListener.onResponse(call, response);
            }
        });
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }
    public void setPostListener(PostListener listener) {
        this.postListener = listener;
    }
    /**
     * onDownloadFail types are 0 for a general failure, 1 for a cancel or closed socket and 2 for
     * a connection abort. downloadProgress gives 0 to 100 and is called only when the content
     * length is known.
     */
    public interface DownloadListener {
        void onDownloadFail(int type);
        void downloadProgress(int progress);
        void onDownloadSuccess();
    }
    public interface PostListener {
        void onFailure(Call call, Exception e);
        void onResponse(Call call, Response response);
    }
}
