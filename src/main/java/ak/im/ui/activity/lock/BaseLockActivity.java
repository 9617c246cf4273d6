/*
 * Shared base for the lock screens. onCreate reads the launch extras, registers with EventBus,
 * announces itself with a LockActivityEvent and creates the FragmentNavigator that subclasses use
 * to push the password fragment. Back presses are ignored unless canBack is true, and the LockHost
 * methods let a fragment change that flag. normalClose marks a deliberate exit, clears
 * AKApplication.lockScreenShowing and finishes.
 */
package ak.im.ui.activity.lock;

import ak.application.AKApplication;
import app.im.R;
import ak.im.ui.activity.ActivitySupport;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import event.LockActivityEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 锁界面基类.
 */
public abstract class BaseLockActivity extends ActivitySupport implements LockHost {
    /**
     * True when the activity closes on purpose or was opened only to change the lock; onPause logs
     * only while it is false.
     */
    protected boolean normalClose = false;
    protected boolean canBack = false;
    protected FragmentNavigator frameHelper;
    private int newMode = -1;

    private void readIntentExtras() {
        Intent intent = getIntent();
        newMode = intent.getIntExtra("app_lock_activity_modify_new_mode", -1);
        canBack = intent.getBooleanExtra("app_lock_activity_is_can_back", false);
        // Either extra means the screen was opened to change or confirm the lock rather than to
        // unlock, e.g. a new mode of 1 or canBack true.
        if (newMode != -1 || canBack) {
            Log.i("BaseLockActivity", "not unlock activity!");
            normalClose = true;
        }
    }

    /**
     * The front container is added after the lock view, so a fragment placed in lock_front_content
     * by startFrame is drawn over the lock view.
     */
    protected View createLockLayout(int layoutRes) {
        FrameLayout layout = new FrameLayout(context);
        View lockView = LayoutInflater.from(context).inflate(layoutRes, null);

        FrameLayout frontContentView = new FrameLayout(context);
        frontContentView.setId(R.id.lock_front_content);

        layout.addView(lockView);
        layout.addView(frontContentView);

        return layout;
    }

    private void init() {
        try {
            // onNewIntent runs init again, and EventBus throws on a second registration of the
            // same subscriber, so that exception is swallowed.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            // already registered
        }
        EventBusUtils.sendEvent(new LockActivityEvent(this));
        if (frameHelper == null) {
            frameHelper = new FragmentNavigator(getSupportFragmentManager());
        }
    }

    public int getNewMode() {
        return newMode;
    }

    @Override
    public boolean isCanBack() {
        return canBack;
    }

    public void normalClose() {
        setNormalClose(true);
        AKApplication.lockScreenShowing = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is honoured only while canBack is set, so a plain unlock screen cannot be dismissed
        // with the back key.
        if (isCanBack())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read first so newMode, canBack and normalClose hold their launch values
        // before the parent setup and init run.
        readIntentExtras();
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        init();
    }

    @Override
    protected void onPause() {
        if (!normalClose) {
            Log.i("BaseLockActivity", "setRunBackground onPause");
        }
        super.onPause();
    }

    @Override
    public void setCanBack(boolean canBack) {
        this.canBack = canBack;
    }

    public void setNormalClose(boolean normalClose) {
        this.normalClose = normalClose;
    }
}
