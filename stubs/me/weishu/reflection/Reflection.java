// Stand-in for free_reflection (not served), which lifts Android's hidden-API limits. The app
// runs its own code only, so there is nothing to lift here: it reports success.
package me.weishu.reflection;

import android.content.Context;

public final class Reflection {
    private Reflection() {
    }

    public static int unseal(Context context) {
        return 0;
    }
}
