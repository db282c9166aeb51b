/*
 * A horizontal progress bar that paints a label for the current download state over itself and
 * turns clicks into start, stop or install calls. The two progress setters store the value and
 * choose COMPLETED at the maximum, otherwise IDLE or RUNNING. setDownloadState stores the state
 * and invalidates, so onDraw passes it to drawState. drawState takes the colour and progress from
 * applyState and the label from getStateText. For offset labels, the part of the text over the
 * filled area is redrawn in the text colour. A click with no action listener is sent to
 * GetUrlListener instead.
 */
package com.gardevex.securitycomsdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.bean.DownloadState;

import java.util.Locale;

import security.sdk.DensityUtils;
import security.sdk.Logger;
import security.sdk.SizeFormatter;

public class PyDownloadProgressBar extends ProgressBar {

    /**
     * NO_TEXT is not handled by getStateText, so until a state is set the bar draws an empty label
     * at progress 0.
     */
    public DownloadState downloadState = DownloadState.NO_TEXT;
    public Context context;
    public Paint paint;
    public PorterDuffXfermode xfermode;
    public long downloadSize;
    /**
     * drawState reads this field as a percentage of 100 for the fill width. The setProgress calls
     * in applyState do not change it; only the two progress setters do.
     */
    public float progress;
    /**
     * Reusable offscreen layer for the recoloured label. drawState creates it, and creates it
     * again whenever the view size changes.
     */
    public Bitmap bitmap;

    public DownloadActionListener downloadActionListener = null;
    public GetUrlListener getUrlListener;

    /**
     * Passes the horizontal style attribute so the bar draws as a bar. context is stored before
     * initView because initView reads it.
     */
    public PyDownloadProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        this.context = context;
        initView();
    }

    public PyDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Invalidating makes onDraw run again, so the label and colour follow the new state.
     */
    public synchronized void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
        invalidate();
    }

    /**
     * Below the maximum this leaves the bar paused (IDLE), so the label reads as a download
     * action. For example, 40 of 100 gives IDLE, and 100 gives COMPLETED.
     */
    public synchronized void updateProgress(int progress) {
        super.setProgress(progress);
        this.progress = progress;
        if (progress == getMax()) {
            setDownloadState(DownloadState.COMPLETED);
        } else {
            setDownloadState(DownloadState.IDLE);
        }
    }

    /**
     * Same as updateProgress, but below the maximum the state is RUNNING, so the label shows the
     * stop text.
     */
    public synchronized void setDownloadProgress(int progress) {
        super.setProgress(progress);
        this.progress = progress;
        if (progress == getMax()) {
            setDownloadState(DownloadState.COMPLETED);
        } else {
            setDownloadState(DownloadState.RUNNING);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // INITIAL and the install states are centred. IDLE, RUNNING and any other state get the
        // offset label with the progress overlay.
        switch (downloadState) {
            case INITIAL:
            case COMPLETED:
            case INSTALLING:
            case INSTALLED:
                drawState(canvas, downloadState, true);
                break;
            case IDLE:
            case RUNNING:
            default:
                drawState(canvas, downloadState, false);
        }
    }

    public void setDownloadActionListener(DownloadActionListener listener) {
        this.downloadActionListener = listener;
    }

    public void setGetUrlListener(GetUrlListener listener) {
        this.getUrlListener = listener;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public final void initView() {
        setIndeterminate(false);
        setIndeterminateDrawable(ContextCompat.getDrawable(context, android.R.drawable.progress_indeterminate_horizontal));
        setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.scorpio_shape_progress_blue));
        // The maximum of 100 matches the division by 100 that drawState uses to turn progress into
        // a width.
        setMax(100);
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(DensityUtils.spToPx(context, 14f));
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setFakeBoldText(true);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an action listener the click only asks for a URL and returns, so the
                // state never changes.
                if (downloadActionListener == null) {
                    if (getUrlListener != null) {
                        getUrlListener.requestUrl();
                    }
                    Logger.logWarn("mDownStateListener is null");
                    return;
                }
                if (downloadState == DownloadState.COMPLETED) {
                    downloadActionListener.install();
                } else if (downloadState == DownloadState.IDLE) {
                    // The state is switched before start() or stop() is called, so the label flips
                    // at once even if the listener is slow.
                    setDownloadState(DownloadState.RUNNING);
                    downloadActionListener.start();
                } else if (downloadState == DownloadState.RUNNING) {
                    setDownloadState(DownloadState.IDLE);
                    downloadActionListener.stop();
                }
                // Setting the current state again only triggers one more invalidate.
                setDownloadState(downloadState);
            }
        });
    }

    public final void drawState(Canvas canvas, DownloadState state, boolean isCenter) {
        try {
            applyState(state);
            String text = getStateText(state);
            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);
            if (isCenter) {
                // Subtracting the text bounds' centre from the view's centre puts the middle of
                // the glyphs at the middle of the bar.
                canvas.drawText(text, this.getWidth() / 2 - rect.centerX(), this.getHeight() / 2 - rect.centerY(), paint);
                return;
            }
            // calcTextOffset here gets the bounds' centre X. For example, with centerX 60 at
            // density 2, marginPx is 10, offset is (10+120)/2 = 65, minus 5 gives 60, so textX =
            // width/2 - 60.
            float textX = this.getWidth() / 2 - calcTextOffset(0, rect.centerX(), 5, true);
            float textY = this.getHeight() / 2 - rect.centerY();
            canvas.drawText(text, textX, textY, paint);
            if (state == DownloadState.INITIAL) {
                return;
            }
            // The overlay bitmap is made lazily at the drawn size and remade when that size changes.
            // It is skipped while the width is 0, because a bitmap cannot have a zero size.
            if (bitmap == null || bitmap.getWidth() != this.getWidth() || bitmap.getHeight() != this.getHeight()) {
                if (this.getWidth() == 0) {
                    return;
                }
                bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // The layer is cleared to transparent, then the text is drawn in the current colour.
            // The fill rectangle is drawn with SRC_IN in the text colour, so it keeps only the
            // text pixels that lie under the filled part and recolours them.
            bitmap.eraseColor(Color.TRANSPARENT);
            Canvas temp = new Canvas(bitmap);
            temp.drawText(text, textX, textY, paint);
            paint.setXfermode(xfermode);
            paint.setColor(ContextCompat.getColor(context, R.color.scorpio_progress_text));
            RectF fillRect;
            // In right-to-left locales the filled part grows from the right edge. For example, at
            // width 200 and progress 30, LTR fills 0..60 and RTL fills 140..200.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                fillRect = new RectF(getWidth() * (1f - progress / 100f) , 0, this.getWidth(), this.getHeight());
            } else {
                fillRect = new RectF(0, 0, getWidth() * progress / 100, this.getHeight());
            }
            temp.drawRect(fillRect, paint);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // Clearing the transfer mode keeps later text draws with this paint from being masked.
            paint.setXfermode(null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Also sets the bar's own progress: 100 for the finished states and 0 for INITIAL or unknown
     * states. IDLE and RUNNING keep the current progress.
     */
    public final void applyState(DownloadState downloadState){
        switch (downloadState){
            case COMPLETED:
            case INSTALLING:
            case INSTALLED:
                setProgress(100);
                paint.setColor(ContextCompat.getColor(context, R.color.scorpio_progress_text));
                break;
            case IDLE:
            case RUNNING:
                paint.setColor(ContextCompat.getColor(context, R.color.scorpio_btn_color_blue));
                break;
            case INITIAL:
            default:
                setProgress(0);
                paint.setColor(ContextCompat.getColor(context, R.color.scorpio_btn_color_blue));
                break;
        }
    }

    public final String getStateText(DownloadState downloadState) {
        String result;
        switch (downloadState) {
            case INITIAL:
            case IDLE:
                result = context.getString(R.string.scorpio_download_state_download);
                // A size of 0 hides the size suffix. Otherwise the formatted size is wrapped in
                // the start and end strings.
                if (downloadSize != 0) {
                    result += " " + context.getString(R.string.scorpio_apk_size_start) +
                            SizeFormatter.formatSize(downloadSize) + context.getString(R.string.scorpio_apk_size_end);
                }
                break;
            case COMPLETED:
                result = context.getString(R.string.scorpio_download_state_install);
                break;
            case NULL_URL:
                result = context.getString(R.string.scorpio_download_state_null_url);
                break;
            case INSTALLING:
                result = context.getString(R.string.scorpio_download_state_installing);
                break;
            case INSTALLED:
                result = context.getString(R.string.scorpio_download_state_completed);
                break;
            case RUNNING:
                result = context.getString(R.string.scorpio_download_state_stop);
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * margin is converted to pixels for offset, but the raw dp value is subtracted when isBetween
     * is true. At density 1 with textSize 60 and margin 5, this returns (5+120)/2 - 5 = 57.5.
     */
    public final float calcTextOffset(float leftContent, float textSize, float margin, boolean isBetween) {
        float marginPx = DensityUtils.dpToPx(context, margin);
        float offset = (leftContent + marginPx + textSize * 2) / 2;
        if (isBetween) {
            return offset - leftContent - margin;
        } else {
            return offset - leftContent;
        }
    }

    /**
     * The click handler calls install on COMPLETED, start on IDLE and stop on RUNNING.
     */
    public interface DownloadActionListener {
        void start();
        void stop();
        void install();
    }

    /**
     * Called on each click while no DownloadActionListener is set.
     */
    public interface GetUrlListener {
        void requestUrl();
    }

}
