/*
 * A lazily created singleton holding a Handler on the main looper, so code on any thread can post
 * work to the UI thread through getHandler. getInstance returns an existing instance without
 * locking and takes the lock only while none exists yet.
 */
package security.sdk;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {

    public Handler handler;

    public static MainHandler instance;

    public MainHandler() {

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public static MainHandler getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (MainHandler.class) {
            if (instance == null) {
                instance = new MainHandler();
            }
            return instance;
        }
    }

    public Handler getHandler() {
        return handler;
    }
}
