/*
 * Pattern lock screen used while the lock mode is 1. A drawn pattern that matches the stored code,
 * or a correct account password from ValidationPasswordFragment, calls confirmed, which applies
 * the requested new mode and closes the screen. The forgot-password button pushes that fragment
 * into the front container, which exists because setBasePatternLayout wraps the pattern layout in
 * createLockLayout.
 */
package ak.im.ui.activity.lock;

import app.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

/**
 * 锁界面切换成其他锁界面.
 */
public class ModifyPatternToOtherLockActivity extends BasePatternActivity {

    private void init() {
        initView();
        bindListeners();
    }

    private void initView() {
        cancelButton.setText(ResourceUtils.getString(this, R.string.forget_pattern_password));
        messageText.setText(ResourceUtils.getString(context, R.string.pl_draw_pattern));
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameHelper.startFrame(R.id.lock_front_content, ValidationPasswordFragment.class, "ValidationPasswordActivity", null);
            }
        });
        patternView.setOnPatternDetectedListener(this);
    }

    @Override
    public void confirmed() {
        // Mode 0 turns on the key lock, 1 opens pattern setup and 3 switches the lock off; other
        // values, including -1, only close the screen.
        int newMode = getNewMode();
        switch (newMode) {
            case 0:
                AppConfigManager.getInstance().openABKeyLockSwitch();
                break;
            case 1:
                ak.im.sdk.manager.AKeyManager.startSetPatternActivity(this);
                break;
            case 3:
                AppConfigManager.getInstance().closeLockSwitch();
                break;
            default:
                break;
        }
        normalClose();
        Log.i("ModifiedPatternLockActivity", "confirmed");
    }

    @Override
    protected void setBasePatternLayout() {
        setContentView(createLockLayout(R.layout.pl_base_pattern_activity));
    }

    protected boolean isPatternLockMode() {
        return AppConfigManager.getInstance().getLockMode() == 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 150:
                // Request code 150 comes from ValidationPasswordFragment.setResult, so a correct
                // password is accepted in place of the pattern.
                if (resultCode == RESULT_OK) {
                    confirmed();
                }
                break;
            default:
                Log.i("ModifiedPatternLockActivity", "the requestCode is " + requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A lock mode other than 1 closes the screen at once, before any listener is bound.
        if (!isPatternLockMode()) {
            normalClose();
        } else {
            init();
        }
    }

    @Override
    public void onPatternDetected() {
        String patternReal = AppConfigManager.getInstance().getPatternUnlockCode();
        String patternCode = getPatternCode();
        // An empty stored code never matches, so every attempt then shows the error hint; a stored
        // "159" accepts only the diagonal from the top left.
        if (!TextUtils.isEmpty(patternReal) && patternReal.equals(patternCode)) {//输入正确
            confirmed();
        } else {
            showErrorHint(R.string.pl_unlock_error);
        }
        // Cleared after both outcomes so the next attempt starts from an empty grid.
        patternView.clearPattern();
    }
}
