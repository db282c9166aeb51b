/*
 * Converts sp and dp sizes to pixels with the context's display metrics. The sp result also
 * follows the user's font scale.
 */
package security.sdk;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtils {

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
