/*
 * Pattern unlock screen. It inherits the pattern check, the password fallback and the mode
 * handling, and adds turning the screen on, raising AKApplication.lockScreenShowing while shown
 * and resetting the prompt when the user returns to it.
 */
package ak.im.ui.activity.lock;

import ak.application.AKApplication;
import app.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.ResourceUtils;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

/**
 * 手势锁界面.
 */
public class PatternLockActivity extends ModifyPatternToOtherLockActivity {
    private String logTag = "PatternLockActivity";

    public static boolean isThisClassObject(Object obj) {
        // Also true for instances of any subclass, since it uses instanceof.
        return obj instanceof PatternLockActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flag is added before setup so the screen turns on when this activity is
        // shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
        AKApplication.lockScreenShowing = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPatternDetected() {
        String patternReal = AppConfigManager.getInstance().getPatternUnlockCode();
        String patternCode = getPatternCode();
        if (!TextUtils.isEmpty(patternReal) && patternReal.equals(patternCode)) {// 输入正确
            confirmed();
        } else {
            showErrorHint(R.string.pl_unlock_error);
        }
        patternView.clearPattern();
    }

    @Override
    protected void onRestart() {
        int defaultColor;
        // The two-argument getColor exists from API 23; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            defaultColor = getResources().getColor(R.color.message_color_default, null);

        } else {
            defaultColor = getResources().getColor(R.color.message_color_default);

        }
        // Resets a red error hint left from an earlier attempt back to the default colour and
        // prompt.
        messageText.setTextColor(defaultColor);
        messageText.setText(ResourceUtils.getString(this, R.string.pl_draw_pattern));
        super.onRestart();
    }
}
