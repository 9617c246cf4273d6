/*
 * Lock screen shown while the lock mode is 0, unlocked either by a key-down broadcast or by the
 * account password entered in ValidationPasswordFragment. Both routes end in handleNewMode, which
 * applies the requested new mode and closes the screen. While it is open, message 997 on the main
 * thread starts a PingMcuThread, which sets the low-battery limit of the working key when its type
 * is akey.bt, waits about five seconds and posts 997 again, so the check repeats until
 * stopPingThread nulls the handler. onDestroy ends that loop and unregisters the key receiver.
 */
package ak.im.ui.activity.lock;

import app.im.BroadcastActions;
import app.im.R;
import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.BaseABKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * 界面切换成其他锁界面.
 */
public class ModifyABKeyToOtherLockActiviy extends BaseLockActivity {

    public static final String KEY_DOWN_ACTION = "action_key_down" + BroadcastActions.ACTION_SUFFIX;

    private boolean receiverRegistered = false;
    private PingMcuThread pingThread;
    /**
     * Read once when the filter is built in registerKeyReceiver, so changing it after onCreate
     * does not affect the registered receiver.
     */
    private int keyBroadcastPriority = Integer.MAX_VALUE - 1;

    /**
     * Created while the activity is constructed, so it handles messages on the main thread;
     * volatile because PingMcuThread reads it to decide whether to post again.
     */
    private volatile Handler pingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 997) {

                Log.i("ModifiedABKeyLockActiviy", "WHAT_PINGMCU");

                pingThread = new PingMcuThread();
                pingThread.start();
            }

        }
    };

    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (KEY_DOWN_ACTION.equals(action)) {
                handleNewMode();
                // Stops the ordered broadcast from reaching receivers of lower priority, which is
                // why the filter priority is set near Integer.MAX_VALUE.
                abortBroadcast();
            } else {
                Log.i("ModifiedABKeyLockActiviy", "other action is " + action);
            }


        }
    };

    private void stopPingThread() {
        // The handler is nulled before the thread is interrupted, so a thread woken from its sleep
        // finds no handler and does not start another round.
        pingHandler.removeMessages(997);
        pingHandler = null;
        if (pingThread != null) {
            pingThread.destroy();
        }
    }

    private void init() {
        initView();
        bindButtonClick();
    }

    private void initView() {
        View loginAnimImg = findViewById(R.id.abkey_lock_anim);
        AnimationDrawable animationDrawable = (AnimationDrawable) loginAnimImg.getBackground();
        animationDrawable.start();
        bottomButton = (Button) findViewById(R.id.bottom_btn);
    }

    private void bindButtonClick() {
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameHelper.startFrame(R.id.lock_front_content, ValidationPasswordFragment.class, "ValidationPasswordActivity", null);
            }
        });
    }

    private void registerKeyReceiver() {
        // The flag keeps the receiver from being registered twice and lets onDestroy unregister
        // only what was registered.
        if (!receiverRegistered) {
            GardeRexUtils.registerNewReceiver(this, keyReceiver, new ABKeyLockInputFilter());
            receiverRegistered = true;
        }
    }

    private Button bottomButton;

    private void unregisterKeyReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(keyReceiver);
            receiverRegistered = false;
        }
    }

    public int getKeyBroadcastPriority() {
        return keyBroadcastPriority;
    }

    protected boolean isAbKeyLockMode() {
        return AppConfigManager.getInstance().getLockMode() == 0;
    }

    /**
     * Mode 1 opens the pattern setup screen and mode 3 switches the lock off; any other value,
     * including -1, only closes the screen.
     */
    protected void handleNewMode() {
        int newMode = getNewMode();
        switch (newMode) {
            case 1:
                AKeyManager.startSetPatternActivity(this);
                break;
            case 3:
                AppConfigManager.getInstance().closeLockSwitch();
                break;
            default:
                break;
        }
        normalClose();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 150 is what ValidationPasswordFragment uses in setResult, so RESULT_OK
            // here means the password was correct.
            case 150:
                if (resultCode == RESULT_OK) {
                    handleNewMode();
                }
                break;
            default:
                Log.i("ModifiedABKeyLockActiviy", "ther requestCode is " + requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the configured lock mode is not 0, the screen closes at once and neither the
        // receiver nor the ping loop is started.
        if (!isAbKeyLockMode()) {
            normalClose();
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            registerKeyReceiver();
            setContentView(createLockLayout(R.layout.abkey_lock));
            init();
            pingHandler.sendEmptyMessage(997);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPingThread();
        unregisterKeyReceiver();
    }

    public int setKeyBroadcastPriority(int keyBroadcastPriority) {
        this.keyBroadcastPriority = keyBroadcastPriority;
        return keyBroadcastPriority;
    }


    private class ABKeyLockInputFilter extends IntentFilter {
        public ABKeyLockInputFilter() {
            super(KEY_DOWN_ACTION);
            setPriority(getKeyBroadcastPriority());
        }
    }

    private class PingMcuThread extends Thread {

        public PingMcuThread() {
            super(PingMcuThread.class.getName());
        }

        public void destroy() {
            try {
                this.interrupt();
            } catch (Exception e) {

                Log.e("ModifiedABKeyLockActiviy", " " + e.getMessage());
            }
        }

        @Override
        public void run() {
            try {
                BaseABKey abKey = null;
                AKey key = AKeyManager.getInstance().getWorkingAKey();
                if (key != null && "akey.bt".equals(key.getType())) {
                    abKey = (ABKey) key;
                }
                // The limit is set only when the working key has type akey.bt and is connected and
                // accessible; errors are printed and the loop keeps going.
                if (abKey != null && abKey.isConnected() && abKey.isCanAccess()) {
                    try {
                        abKey.setLowBatteryWarningLimit(10);
                    } catch (BaseABKey.NotAccessException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An interrupt during this sleep is caught, after which the handler check below
                // decides whether the loop ends.
                Thread.sleep(4900L);


            } catch (InterruptedException e) {

                e.printStackTrace();

            }
            Handler handler = pingHandler;
            if (handler != null) {
                handler.sendEmptyMessage(997);
            }
            Log.i("ModifiedABKeyLockActiviy", "PingMcuThread destroy");
        }
    }
}
