package app.resources;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts sizes in dp to pixels of the context's screen.
 */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static int dipToPx(Context context, float dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
    }
}
