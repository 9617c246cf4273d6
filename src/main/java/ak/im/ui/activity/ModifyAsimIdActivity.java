/*
 * Edits either the signed-in user's akeyid or a group's akey id, chosen by the int extra
 * set_akey_id_type_key (0 or 1), and returns the new id under modify_asim_id with RESULT_OK.
 * Saving closes the keyboard, rejects an empty field or a failed pattern, and asks for
 * confirmation. A user id then goes through ModifyAkeyIdTask. A group id goes through EventBus: a
 * GroupAkeyIdChangeEvent handled on a background thread updates the server, and the
 * GroupAkeyIdEvent it posts is handled on the main thread. The header colours follow the security
 * mode, refreshed on each resume and when the playing broadcast arrives.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.AKTextLengthInputFilter;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;
import app.im.BroadcastActions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.event.GroupAkeyIdEvent;
import app.event.GroupAkeyIdChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.task.ModifyAkeyIdTask;

import rcvLanTextView.ModifyIdCallback;

public class ModifyAsimIdActivity extends SwipeBackActivity {

    private TextView titleText = null;
    private EditText idEdit = null;
    private TextView hintText = null;
    private View confirmButton = null;

    //要修改的新的id
    private String newId = null;
    //akeyid或者群号
    private String targetId = null;
    //0：修改akeyid 1：修改群密话id
    private int idType = 0;

    /**
     * Registered in onResume and unregistered in onStop, so theme broadcasts are handled only
     * while the screen is started.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.playing.equals(action)) {
                updateTheme();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back returns RESULT_CANCELED with an empty intent, so the caller gets no id.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_asimid_layout_activity);
        init();
    }

    @Override
    protected void onDestroy() {
        getIBaseActivity().dismissPGDialog();
        // Pairs with the register call in init. After this no GroupAkeyIdEvent reaches a destroyed
        // screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 检验akeyid是否合法
     * @param _asimId
     * @return
     */
    private boolean validateId(String _asimId) {
        int start = AKCAppConfiguration.INSTANCE.akeyidMin();
        int end = AKCAppConfiguration.INSTANCE.akeyidMax();
        // The hint text is reset to the configured user-id range on every validation, before the
        // mode is checked.
        hintText.setText(ResourceUtils.getString(context, R.string.modify_asim_id_hint, start + "-" + end));
        String regEx;
        String hint;
        if (idType == 1) {
            //修改群密话id需要单独处理，不符合asimid规则限制
            int idMinLen = 4;
            // Group ids are 4 to 20 letters and digits with at least one letter and one digit. For
            // example, ab12 passes, while abcd and 1234 fail.
            regEx = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{" + idMinLen + ",20}$";
            hint = ResourceUtils.getString(context, R.string.modify_group_akey_id_hint);

        } else {
            // The leading letter counts as one character, hence the minus one on both bounds. If
            // akeyidMin returns 6 and akeyidMax returns 20, ids of 6 to 20 characters pass, such
            // as abc_12, while a1234 (5 characters) fails.
            regEx = "^[a-zA-Z][A-Za-z0-9._@]{" + (start - 1) + "," + (end - 1) + "}$";
            hint = ResourceUtils.getString(context, R.string.modify_asim_id_hint, start + "-" + end);
        }
        // String.matches needs the whole text to fit the pattern. On failure the hint turns red
        // and a toast repeats the mode's rule.
        if (_asimId.matches(regEx)) {
            hintText.setTextColor(getResources().getColor(R.color.gray_99));
            return true;
        }
        getIBaseActivity().showToast(hint);
        hintText.setTextColor(getResources().getColor(R.color.red));
        return false;
    }

    private void init() {
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves type 0, the user-id mode.
            idType = intent.getIntExtra("set_akey_id_type_key", 0);
        }
        hintText = (TextView) findViewById(R.id.asimid_hint);
        int idMinLen = AKCAppConfiguration.INSTANCE.akeyidMin();
        int idMaxLen = AKCAppConfiguration.INSTANCE.akeyidMax();
        if (idType == 0) {
            // In user mode the target is the user's JID. In group mode it is the group name taken
            // from the intent.
            targetId = UserManager.getInstance().getUserMe().getJID();
            hintText.setText(ResourceUtils.getString(context, R.string.modify_asim_id_hint, idMinLen + "-" + idMaxLen));
        } else if (idType == 1) {
            targetId = intent.getStringExtra("set_akey_id_group_key");
        }
        titleText = (TextView) findViewById(R.id.title_back_me_btn);
        titleText.setOnClickListener(v -> onBackClick(v));
        idEdit = (EditText) findViewById(R.id.modify_asim_id_txt);
        TextView tvHint = (TextView) findViewById(R.id.tv_et_hint);
        if (idType == 0) {
            titleText.setText(ResourceUtils.getString(context, R.string.asimid));
            User userMe = UserManager.getInstance().getUserMe();
            if (userMe != null && !TextUtils.isEmpty(userMe.getAkeyId())) {
                idEdit.setText(userMe.getAkeyId());
                idEdit.setSelection(userMe.getAkeyId().length());
            }
            // Typing is capped at akeyidMax characters, so the pattern's upper bound is rarely
            // what rejects a user id.
            idEdit.setFilters(new InputFilter[]{new AKTextLengthInputFilter(idMaxLen,
                    ResourceUtils.getString(context, R.string.code_login_11, idMaxLen))});
            tvHint.setText(ResourceUtils.getString(context, R.string.asimid_modify_hint));
            hintText.setVisibility(View.VISIBLE);
        } else if (idType == 1) {
            titleText.setText(ResourceUtils.getString(context, R.string.group_akey_id));
            idEdit.setHint(ResourceUtils.getString(context, R.string.modify_group_akey_id_hint));
            // Group ids use the visible-password input variation.
            idEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            int gmaxLength  = 20;
            // The 20-character cap matches the upper bound of the group pattern.
            idEdit.setFilters(new InputFilter[]{new AKTextLengthInputFilter(20,
                    ResourceUtils.getString(context, R.string.code_login_11, gmaxLength))});
            tvHint.setText(ResourceUtils.getString(context, R.string.group_id_modify_hint));
        }
        confirmButton = findViewById(R.id.modify_asim_cfm_btn);
        // Replaces the back listener set above, so a tap on the title sets RESULT_CANCELED before
        // finishing.
        titleText.setOnClickListener(v -> onCancelClick(v));
        confirmButton.setOnClickListener(v -> onSaveClick(v));
        // Posting waits until the button is attached, then moves focus onto the confirm button.
        confirmButton.post(() -> focusIdEdit());
    }

    private void modifyAsimId(String asimid) {
        // The task takes the target JID, the new id and a callback. Success returns the id to the
        // caller, and failure stays on this screen.
        new ModifyAkeyIdTask(targetId, asimid, context, new ModifyIdCallback() {
            @Override
            public void fail(int result, String msg) {
                // A failure with result 0 shows nothing. Any other result shows msg as a toast.
                if (result != 0) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void success() {
                Intent resultData = new Intent();
                resultData.putExtra("modify_asim_id", asimid);
                setResult(RESULT_OK, resultData);
                finish();
            }
        }).execute();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onCancelClick(View v) {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void onConfirmChange(View v) {
        // The confirmation dialog closes before the request starts in either mode.
        getIBaseActivity().dismissAlertDialog();
        if (idType == 1) {
            // The progress dialog stays up until onEventMainThread finishes the screen or
            // dismisses it.
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.setting_group_akey_id));
            EventBusUtils.sendEvent(new GroupAkeyIdChangeEvent(targetId, newId));
        } else {
            modifyAsimId(newId);
        }
    }

    private void onSaveClick(View v) {
        //去掉输入法
        View focusView = getCurrentFocus();
        getIBaseActivity().closeInput(focusView);
        String title;
        String msg;
        if (idType == 1) {
            title = ResourceUtils.getString(context, R.string.group_akey_id);
            msg = ResourceUtils.getString(context, R.string.set_group_akey_id);
        } else {
            title = ResourceUtils.getString(context, R.string.asimid);
            msg = ResourceUtils.getString(context, R.string.set_asimId_tips);
        }

        // GardeRexUtils.isEmpty gets the mode's title and stops the save when it returns true.
        if (GardeRexUtils.isEmpty(idEdit, title)) {
            return;
        }
        // The text is not trimmed, so leading or trailing spaces fail both patterns.
        newId = idEdit.getText().toString();
        User me = UserManager.getInstance().getUserMe();
        // In user-id mode, an id equal to the user's current akeyid closes the screen with no
        // request and no result set.
        if (idType == 0 && newId.equals(me.getAkeyId())) {
            finish();
            return;
        }
        if (!validateId(newId)) {
            return;
        }

        // The change is sent only after the user confirms this dialog.
        getIBaseActivity().showAlertDialog(msg, v1 -> onConfirmChange(v1));
    }

    private void focusIdEdit() {
        confirmButton.requestFocus();
    }

    private void updateTheme() {
        View headerView = findViewById(R.id.main_head_modify);
        // Only the sec mode value running_switch_on uses the security colours. Any other value,
        // null included, uses the normal ones.
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            headerView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleText.setBackgroundResource(R.drawable.sec_title_selector);


        } else {
            headerView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleText.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter themeFilter = new IntentFilter();
        themeFilter.addAction(BroadcastActions.playing);
        GardeRexUtils.registerNewReceiver(this, themeReceiver, themeFilter);

        //设置Akeyid修改页面主题
        updateTheme();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so each resume adds the receiver again after
        // the previous stop removed it.
        unregisterReceiver(themeReceiver);
    }

    /**
     * 服务端 修改群密话id
     *
     * @param event 返回结果
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(GroupAkeyIdChangeEvent event) {
        // Runs on an EventBus background thread because it makes the server update. The group is
        // looked up by the targetId sent from onConfirmChange.
        Group group = GroupManager.getInstance().getGroupBySimpleName(event.groupName);
        String result = GroupManager.getInstance().updateGroupInfoToServer(group,
                new String[]{"akeyid"}, new String[]{event.akeyId});
        // Sends the server result back with the id and group name, so the main-thread handler can
        // return the id.
        EventBus.getDefault().post(new GroupAkeyIdEvent(result, event.akeyId, event.groupName));
    }

    /**
     * 更新群密话id
     *
     * @param event 返回结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupAkeyIdEvent event) {
        String result = event.result;
        // Success returns the new id as the result. Other results
        // are shown only when longer than 4 characters; null or shorter results just close the
        // progress dialog.
        if ("success".equals(result)) {
            Intent resultData = new Intent();
            resultData.putExtra("modify_asim_id", event.akeyId);
            setResult(RESULT_OK, resultData);
            finish();
        } else {
            getIBaseActivity().dismissPGDialog();
            if (result != null && result.length() > 4) {
                getIBaseActivity().showToast(event.result);
            }
        }
    }
}
