/*
 * Every getString overload hands its id and arguments down to the Resources overload: a Context
 * gives its resources, an IBaseActivity its context, and the overload without a source uses
 * ContextBroadcaster's resources.
 */
package ak.im.utils;

import ak.im.ui.activity.IBaseActivity;
import app.im.ContextBroadcaster;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Reads string resources, formatted with the given arguments where there are any.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static String getString(Resources res, int id, Object... args) {
        // With no arguments the text is returned as written rather than formatted, so a stray '%'
        // in it cannot make formatting fail.
        return args == null || args.length == 0 ? res.getString(id) : res.getString(id, args);
    }

    public static String getString(Context context, int id, Object... args) {
        return getString(context.getResources(), id, args);
    }

    public static String getString(IBaseActivity activity, int id, Object... args) {
        return getString(activity.getContext(), id, args);
    }

    public static String getString(int id, Object... args) {
        return getString(ContextBroadcaster.getResource(), id, args);
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
