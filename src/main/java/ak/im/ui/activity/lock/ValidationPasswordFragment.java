/*
 * Password check shown over a lock screen's front container. On creation it records the host's
 * canBack and sets it to true so back can pop it, and it restores the recorded value when its view
 * is destroyed. A correct password sends RESULT_OK to the host's onActivityResult with request
 * code 150 through a one-shot PendingIntent, and the lock activities then apply their new mode and
 * close. While resumed, it listens for security-change broadcasts to restyle the title bar.
 */
package ak.im.ui.activity.lock;

import app.im.BroadcastActions;
import app.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.BaseFragment;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.resources.Md5Utils;

import app.event.ToastEvents;

/**
 * 验证密码Fragment.
 */
public class ValidationPasswordFragment extends BaseFragment {
    private EditText oldPasswordInput;
    private TextView confirmButton;
    /**
     * The host's canBack value on entry, restored in onDestroyView.
     */
    private boolean originalCanBack;
    private TextView titleBackView;
    private View titleBar;
    /**
     * Registered in onResume and unregistered in onPause, so it listens only while the fragment is
     * resumed.
     */
    private BroadcastReceiver securityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_SECURITY_CHANGED.equals(action)) {
                updateTitleStyle();
            }
        }
    };

    private boolean checkPassword() {
        // Surrounding spaces are trimmed; empty input shows one toast and a wrong password shows
        // another.
        String inputTxt = oldPasswordInput.getText().toString().trim();
        if (inputTxt.isEmpty()) {
            //显示toast
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.pwd_error_hint_2)));
            return false;
        } else {
            // The MD5 of the typed text is compared with the stored password value, so input
            // matches only when the stored value equals that MD5 string.
            if (!Md5Utils.MD5Encode(inputTxt).equals(AppConfigManager.getInstance().getPassword())) {
                //密码错误
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                        ResourceUtils.getString(context, R.string.pwd_error_hint_1)));
                return false;
            }
        }

        return true;
    }

    private ActivitySupport getParentActivity() {
        // The host must be an ActivitySupport and a LockHost; BaseLockActivity is both.
        return (ActivitySupport) getActivity();
    }

    private LockHost getLockHost() {
        return ((LockHost) getActivity());
    }

    private void initViews(View view) {
        // A clickable root consumes touches, so taps do not fall through to the lock view drawn
        // beneath the fragment.
        view.setClickable(true);

        titleBar = view.findViewById(R.id.main_head);
        titleBackView = view.findViewById(R.id.tv_title_back);
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });
        confirmButton = view.findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPassword()) {
                    Log.d("ValidationPasswordActivity", "password ok!");
                    // The fragment is not removed here; the lock activities handle request code
                    // 150 by applying the new mode and closing the whole screen.
                    setResult(Activity.RESULT_OK);
                }
            }
        });
        oldPasswordInput = view.findViewById(R.id.old_password_input_txt);
    }

    private boolean canBackOnEntry() {
        return getLockHost().isCanBack();
    }

    /**
     * 修改成适合当前模式的Title风格样式
     */
    private void updateTitleStyle() {
        if (AKeyManager.isSecurity()) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /*
     * 设置当前Activity是否可退出，如果在锁界面，则遇弹出ValidationPasswordFragment时，
     * 应将Activity的返回变量置为true，以方便用户能关掉ValidationPasswordFragment。关闭时，需恢复原来的状态。
     */
    private void setActivityCanBack(boolean value) {
        getLockHost().setCanBack(value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value is read before it is set to true, otherwise the restore in onDestroyView would
        // always bring back true.
        originalCanBack = canBackOnEntry();
        setActivityCanBack(true);


        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.validation_password, null);
        initViews(view);
        // Resize mode keeps the password field and button visible above the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return view;
    }

    @Override
    public void onDestroyView() {
        setActivityCanBack(originalCanBack);
        getParentActivity().getIBaseActivity().closeInput();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Context activity = getActivity();
        // getActivity can be null once the fragment is detached, so unregistering is skipped then.
        if (activity != null) {
            activity.unregisterReceiver(securityChangeReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitleStyle();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_SECURITY_CHANGED);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            GardeRexUtils.registerNewReceiver(activity, securityChangeReceiver, filter);
        }
    }

    public void setResult(int resultCode) {
        PendingIntent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23; ONE_SHOT lets the pending result fire only once.
            intent = getActivity().createPendingResult(150, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        } else {
            intent = getActivity().createPendingResult(150, new Intent(), PendingIntent.FLAG_ONE_SHOT);
        }
        try {
            intent.send(resultCode);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // Uses the manager that holds this fragment and removes it in a separate transaction.
        new FragmentNavigator(getFragmentManager()).stopFrame(this);
    }
}
