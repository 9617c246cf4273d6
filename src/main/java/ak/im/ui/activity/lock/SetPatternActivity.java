/*
 * Two-step pattern setup: the first drawn pattern is stored in firstPattern and the second must
 * match it. After a match, confirmed saves the pattern through openPatternLockSwitch and closes
 * the screen. Cancel only finishes the activity without saving.
 */
package ak.im.ui.activity.lock;

import app.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.os.Bundle;
import android.view.View;

/**
 * 创建手势锁界面.
 */
public class SetPatternActivity extends BasePatternActivity {
    private String firstPattern = "";

    private void bindCancelListener() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        patternView.setOnPatternDetectedListener(this);
    }

    private void init() {
        initView();
        bindCancelListener();
    }

    private void initView() {
        cancelButton.setText(ResourceUtils.getString(this, R.string.pl_cancel));
        messageText.setText(ResourceUtils.getString(context, R.string.pl_hint_new));
    }

    /**
     * 取消设置，关闭当前activity.
     */
    public void cancel() {
        finish();
    }

    /**
     * 确定设置的手势密码.
     */
    @Override
    public void confirmed() {
        AppConfigManager.getInstance().openPatternLockSwitch(firstPattern);
        normalClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIBaseActivity().translucentStatusBar();
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public void onPatternDetected() {
        //第一次设置手势密码
        if (firstPattern.isEmpty()) {
            // An empty firstPattern means nothing is recorded yet, so this draw becomes the
            // candidate, e.g. "159".
            firstPattern = getPatternCode();
            messageText.setText(ResourceUtils.getString(this, R.string.pl_confirm_pattern));
            Log.i("SetPatternActivity", "first pattern recorded");
        } else {
            if (firstPattern.equals(getPatternCode())) {
                confirmed();
            } else {
                // A mismatch keeps firstPattern, so the next draw is compared with the same first
                // pattern again.
                showErrorHint(R.string.pl_confirm_error);
            }

        }

        // Cleared after each draw so the confirmation starts from an empty grid.
        patternView.clearPattern();
    }
}
