/*
 * Shows a ten-second countdown while waiting for the user to press the button on a key, then
 * returns the outcome to the calling activity through setResult. A key press gives OK; other key
 * broadcasts, the countdown running out, or Back all cancel. A countdown thread shares the paused
 * and stopped flags with the lifecycle callbacks through one lock and condition. Meanwhile a
 * handler message keeps spawning short ping threads that re-send the battery limit to the key, and
 * release stops both.
 */
package ak.im.blue.activity;

import ak.im.module.ABKey;
import ak.im.module.BaseABKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.utils.Log;
import ak.im.utils.ThreadUtils;
import app.im.R;
import app.im.BroadcastActions;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ABKeyKeyInputActivity extends ActivitySupport {

    public static final String actionKeyDown = "action_key_down" + BroadcastActions.prefix;
    public static final String actionStateDisconnect = "action_state_disconnect" + BroadcastActions.prefix;
    public static final String actionAbkeyReconnectionException = "action_abkey_reconnectionexception" + BroadcastActions.prefix;
    public static final String actionStateNoScanTo = "action_state_noscanto" + BroadcastActions.prefix;

    private ABKey abKey;
    private TextView countdownView;
    private PingMcuThread pingThread;

    private Lock lock = new ReentrantLock();
    private boolean paused = false;
    private Condition condition = lock.newCondition();
    private boolean stopped = false;
    private boolean reserved= false;

    /**
     * Message 997 starts one ping thread, and each ping thread posts 997 again when it ends, so
     * this is a chain of threads about five seconds apart, not one looping thread. The null check
     * stops the chain once release has cleared the field.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 997 && handler != null) {
                Log.e("ABKeyKeyInputActiviy", "WHAT_PINGMCU");
                pingThread = new PingMcuThread();
                pingThread.start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.abkey_keyfeedback);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String key = bundle.getString("abkey_key", "");
            abKey = (ABKey) AKeyManager.getInstance().getAKey(key);
        }
        // When no key is found for the path, the screen closes before any receiver or thread
        // starts, so release can take a non-null key to mean the receiver was registered.
        if ((abKey == null) || !(abKey instanceof ABKey)) {
            finish();
            return;
        }
        init();
        handler.sendEmptyMessage(997);
        stopped = false;
        // The countdown starts paused, so it shows no step until onResume clears the flag and
        // signals.
        paused = true;
        countdownThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        ThreadUtils.notifyThread(lock, condition);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The countdown holds its number while the screen is hidden.
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    private void init() {
        countdownView = (TextView) findViewById(R.id.key_countdown_name);
        countdownView.setText("10");
        ak.im.utils.GardeRexUtils.registerNewReceiver(this, keyReceiver, new ABKeyKeyInputFilter());
    }

    /**
     * Order matters here. Clearing handler before interrupting the ping thread means that thread,
     * woken early from its sleep, finds no handler and starts no successor. Setting stopped with
     * paused false and then signalling lets the countdown leave its wait and end after its current
     * step.
     */
    private void release() {
        handler.removeMessages(997);
        handler = null;
        if (abKey != null) unregisterReceiver(keyReceiver);
        if (pingThread != null) {
            pingThread.destroy();
        }
        paused = false;
        stopped = true;
        ThreadUtils.notifyThread(lock, condition);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home pauses the countdown at its current number until onResume.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            paused = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, currentIntent());
        super.onBackPressed();
    }

    /**
     * The launch intent is reused as the result data, so the caller gets back the extras it passed
     * in.
     */
    private Intent currentIntent() {
        return getIntent();
    }

    /**
     * Counts down from 10 once per second, waiting while the activity is paused,
     * then finishes with a cancelled result.
     */
    private Thread countdownThread = new Thread("ABKeyKeyInputActiviy the CountdownThread!") {
        private int remaining = 10;

        @Override
        public void run() {
            // Ten steps, as remaining goes from 10 down to 1. After the step for 1, remaining
            // becomes 0, the loop ends and the screen finishes as cancelled.
            while (remaining >= 1 && !stopped) {
                ThreadUtils.waitThread(lock, condition, 1000);
                // The wait ends once onResume or release clears the pause flag and signals.
                lock.lock();
                try {
                    while (paused)
                        condition.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdownView.setText(""+remaining);
                    }
                });
                remaining--;
            }
            setResult(RESULT_CANCELED,currentIntent());
            finish();
        }
    };

    public static void startABKeyKeyInputActiviy(Activity context, int requestCode, ABKey abKey) {
        startABKeyKeyInputActiviy(context, requestCode, null, abKey);
    }

    /**
     * The key travels as its path, which onCreate looks up again through AKeyManager. A null key
     * starts nothing.
     */
    public static void startABKeyKeyInputActiviy(Activity context, int requestCode, String passcode, ABKey abKey) {
        if (null == abKey) return;
        Intent intent = new Intent(context, ABKeyKeyInputActivity.class);
        intent.putExtra("abkey_key", abKey.getPath());
        if (null != passcode)
            intent.putExtra("passcode", passcode);
        context.startActivityForResult(intent, requestCode);
    }

    private static class ABKeyKeyInputFilter extends IntentFilter {

        public ABKeyKeyInputFilter() {
            super(actionKeyDown);
            addAction(actionStateDisconnect);
            addAction(actionAbkeyReconnectionException);
            addAction(actionStateNoScanTo);

            addAction(BroadcastActions.actionKeyFilter);
            // 0x7fffffff - 1 is 2147483646, one below the largest int, which ranks this receiver
            // near the top for ordered broadcasts.
            setPriority(0x7fffffff - 1);
        }
    }

    /**
     * Re-applies the low-battery warning limit about every five seconds while the key stays connected.
     */
    private class PingMcuThread extends Thread {

        public PingMcuThread() {
            super(PingMcuThread.class.getName());
        }

        public void destroy() {
            try {
                interrupt();
            } catch (Exception localException) {
                Log.e("ABKeyKeyInputActiviy", " " + localException.getMessage());
            }
        }

        public void run() {
            // An absent or disconnected key skips both the work and the re-post, which ends the
            // chain.
            if (abKey != null && abKey.isConnected()) {
                try {
                    abKey.setLowBatteryWarningLimit(10);
                } catch (BaseABKey.NotAccessException e0) {
                    e0.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                try {
                    // The 4900 ms sleep plus the handler round trip gives the roughly five-second
                    // spacing. An interrupt from destroy cuts the sleep short.
                    Thread.sleep(4900);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

                Handler h = handler;
                if (h != null)
                    h.sendEmptyMessage(997);
            }

            Log.i("ABKeyKeyInputActiviy", "PingMcuThread destroy");
        }
    }

    /** The key's button gives the result OK; its disconnect or loss cancels. */
    private final android.content.BroadcastReceiver keyReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // Every filtered action other than actionKeyDown, including
            // BroadcastActions.actionKeyFilter, yields RESULT_CANCELED.
            ABKeyKeyInputActivity.this.setResult(actionKeyDown.equals(intent.getAction()) ? RESULT_OK : RESULT_CANCELED, currentIntent());
            finish();
        }
    };
}
