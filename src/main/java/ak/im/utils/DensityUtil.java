/*
 * Converts between dp and pixel values using the display density, and parses strings into booleans
 * and numbers with a fallback default. The dp conversions read density from a given Context or
 * from an application-wide context, and round by adding 0.5 before truncating to int. Each string
 * parser returns the default when the value is null or empty or cannot be parsed, so callers never
 * see a NumberFormatException.
 */
package ak.im.utils;

import ak.application.AKApplication;
import app.im.ContextBroadcaster;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DensityUtil {

    /**
     * dip2px 根据手机的分辨率从 dp 的单位 专成为 px(像素)
     */
    public static int dip2px(float dpValue, Context context) {
        // Without a context the dp value is truncated and returned unscaled, so 12.7 gives 12.
        if (context == null)
            return (int) dpValue;
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results to nearest: 10 dp at density 2.75 is
        // 27.5, plus 0.5 is 28.0, giving 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dip2px(float dpValue) {
        // Uses the application-wide context; when it is null the null branch above returns the
        // unscaled value.
        return dip2px(dpValue, AKApplication.appContext);
    }

    public static int dipToPX(Context context, float dipValue) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        // Unlike dip2px this needs a non-null context and truncates applyDimension's result
        // without rounding, so 10 dp at density 2.75 gives 27 here but 28 from dip2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, metric);
    }


    /**
     * px2dip 根据手机的分辨率从 px(像素)的单位 转成为 dp
     */
    public static int px2dip(float pxValue) {
        float scale = ContextBroadcaster.get().getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same half-up rounding: 28 px at density 2.75 is about 10.18,
        // plus 0.5 truncates to 10.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * sp转px
     */

    public static int sp2px(float sp) {
        // Delegates to dip2px, so the result is scaled by display density alone.
        return dip2px(sp);
    }

    public static int px2sp(float px) {
        // Delegates to px2dip, so the same density division and rounding apply.
        return px2dip(px);
    }

    /**
     * String 转换成 boolean
     */
    public static boolean toBoolean(String value) {
        return toBoolean(value, false);
    }

    /**
     * String 转换成 boolean
     */
    public static boolean toBoolean(String value, boolean defaultValue) {
        if (StringUtil.isNullOrEmpty(value)) {
            return defaultValue;
        }
        // Only "true" and "false" in any letter case and exactly "1" and "0" are recognized; other
        // text such as "yes" falls through to the default.
        if ("false".equalsIgnoreCase(value)
                || "0".equals(value)) {
            return false;
        }
        if ("true".equalsIgnoreCase(value)
                || "1".equals(value)) {
            return true;
        }
        return defaultValue;
    }

    /**
     * String 转换成 float
     */
    public static float toFloat(String value) {
        return toFloat(value, 0.0F);
    }

    /**
     * String 转换成 float
     */
    public static float toFloat(String value, float defaultValue) {
        if (StringUtil.isNullOrEmpty(value)) {
            return defaultValue;
        }

        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * String 转换成 int
     */
    public static int toInt(String value) {
        return toInt(value, 0);
    }

    /**
     * String 转换成 int
     */
    public static int toInt(String value, int defaultValue) {
        if (StringUtil.isNullOrEmpty(value)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * String 转换成 long
     */
    public static long toLong(String value) {
        return toLong(value, 0L);
    }

    /**
     * String 转换成 long
     */
    public static long toLong(String value, long defaultValue) {
        if (StringUtil.isNullOrEmpty(value)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * String 转换成 short
     */
    public static short toShort(String value) {
        return toShort(value, (short) 0);
    }

    /**
     * String 转换成 short
     */
    public static short toShort(String value, short defaultValue) {
        if (StringUtil.isNullOrEmpty(value)) {
            return defaultValue;
        }

        try {
            // Out-of-range text such as "40000" also throws NumberFormatException and so yields
            // the default.
            return Short.parseShort(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * String 转换成 String
     */
    public static String toString(String value) {
        return StringUtil.isNullOrEmpty(value) ? "" : value;
    }

    /**
     * Object 转换成 String
     */
    public static String toString(Object value) {
        // Null or empty input maps to "" so callers never receive null.
        return StringUtil.isNullOrEmpty(value) ? "" : value.toString();
    }

}
