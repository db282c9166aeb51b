/*
 * Base for the SDK's dialogs: a subclass supplies a layout id and fills its views in initViews.
 * onCreate makes the window background transparent and hides the default title view. It then
 * inflates the layout, lets a touch outside cancel the dialog, runs initViews and centers the
 * window. show logs any Throwable from showing instead of passing it up.
 */
package security.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * 自定义Dialog的抽象基类
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * 抽象方法-获取布局
     */
    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (null == window) {
            Logger.logError("onCreate fail, window is null");
            // Without a window, setup stops before the layout is set, so initViews is never
            // called.
            return;
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        try {
            View view = findViewById(android.R.id.title);
            if (null != view) {
                view.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Logger.logError("onCreate exception: " + e.toString());
        }
        // The layout must be set before init so that findViewById calls in initViews find their
        // views.
        setContentView(getLayoutId());
        setCanceledOnTouchOutside(true);
        init();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }
    @Override
    public void show() {
        try {
            // Catching Throwable means errors as well as exceptions from showing end up only in
            // the log.
            super.show();
        } catch (Throwable e) {
            Logger.logError("show exception: " + e.toString());
        }
    }

    /**
     * 初始化界面布局
     */
    public final void init() {
        initViews();
    }

    /**
     * 抽象方法-实现初始化
     */
    public abstract void initViews();
}
