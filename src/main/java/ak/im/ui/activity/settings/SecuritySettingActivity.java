/*
 * Builds the whole security screen in code, top to bottom: the title bar, the key-binding status,
 * the secure-mode button, one clickable row per setting and the list of keys. refresh rewrites the
 * labels from the current user, AKeyManager and BiometricSettings, and it runs on every resume, so
 * changes made on other screens appear on return. There are two passcode flows, each with its own
 * request code. Code 42 is used to check the passcode before secure mode is switched on. Code 41
 * is used to set a new key passcode. onActivityResult handles both.
 */
package ak.im.ui.activity.settings;

import ak.im.module.ABKey;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.BiometricSettings;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.AutoDeactivateAccountSettingActivity;
import ak.im.ui.activity.ModifyPasswordActivity;
import ak.im.ui.activity.SwipeBackActivity;
import ak.smack.SecurityPhoneIQ;
import ak.im.utils.ResourceUtils;
import app.im.R;
import app.presenter.impl.PasscodePresenter;
import im.ui.view.AKeyDeviceAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.asim.protobuf.Garderex;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The security settings: the key this account is bound to, the switch of the secure mode,
 * which asks for the passcode first when the account uses one, and the keys in range, each of
 * which opens its settings; the security phone, the reset of the key by SMS and the automatic
 * deactivation; the change of the account's password.
 */
public class SecuritySettingActivity extends SwipeBackActivity {
    /** Request code of the passcode asked for before the secure mode is switched. */
    private static final int REQUEST_PASSCODE = 42;
    /** Request code of the new passcode of the key, entered twice. */
    private static final int REQUEST_OPEN_PASSCODE = 41;
    /**
     * These views are created in onCreate and relabelled by refresh. onResume follows onCreate, so
     * they are set before refresh runs.
     */
    private TextView bindingView;
    private Button modeButton;
    private TextView phoneView;
    private TextView passcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // the title bar, recoloured in the secure mode as the screens' main_head is
        TextView head = new TextView(this);
        head.setId(R.id.main_head);
        head.setText(app.im.R.string.settings_security);
        head.setTextColor(Color.WHITE);
        head.setBackgroundColor(getColor(app.im.R.color.title_bar_plain));
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        // The left padding is a sixth of the minimum height; at a density of 2.0 that is 96 / 6 =
        // 16 pixels.
        head.setPadding(head.getMinHeight() / 6, 0, 0, 0);
        layout.addView(head);
        TextView title = new TextView(this);
        title.setText(ResourceUtils.getString(this, R.string.akey_status));
        bindingView = new TextView(this);
        bindingView.setId(app.im.R.id.security_binding_text);
        modeButton = new Button(this);
        modeButton.setId(app.im.R.id.security_mode_button);
        modeButton.setOnClickListener(v -> onModeClick());
        layout.addView(title);
        layout.addView(bindingView);
        layout.addView(modeButton);
        phoneView = addRow(layout, app.im.R.id.security_phone, v -> onPhoneClick());
        addRow(layout, app.im.R.id.security_modify_password, v -> startActivity(new Intent(this, ModifyPasswordActivity.class)))
                .setText(app.im.R.string.security_modify_password);
        addRow(layout, app.im.R.id.security_reset_akey, v -> startActivity(new Intent(this, ResetAKeyAndPasswordActivity.class)))
                .setText(app.im.R.string.security_reset_akey);
        addRow(layout, app.im.R.id.security_auto_deactivate, v -> startActivity(new Intent(this, AutoDeactivateAccountSettingActivity.class)))
                .setText(app.im.R.string.security_auto_deactivate);
        passcodeView = addRow(layout, app.im.R.id.security_key_passcode, v -> onPasscodeClick());
        ListView keyList = new ListView(this);
        keyList.setId(app.im.R.id.security_key_list);
        // The scan runs before the adapter is built, so the list starts from the keys it found.
        AKeyManager.getInstance().scanABKeyTest();
        keyList.setAdapter(new AKeyDeviceAdapter(this, AKeyManager.getInstance().getABKeys()));
        // Reads the ABKey from the tapped row's name-view tag and passes its path to the key's
        // settings screen.
        keyList.setOnItemClickListener((parent, row, position, id) -> startActivity(new Intent(this, ABKeySettingActivity.class)
                .putExtra("abkey_key", ((ABKey) row.findViewById(R.id.device_name_txt).getTag()).getPath())));
        layout.addView(keyList);
        setContentView(layout);
    }

    private void refresh() {
        User me = UserManager.getInstance().getUserMe();
        // With no current user, or an empty binding id, the screen shows the key as not bound.
        String binding = me == null ? null : me.getBindingID();
        bindingView.setText(TextUtils.isEmpty(binding)
                ? ResourceUtils.getString(this, R.string.not_bind) : binding);
        modeButton.setText(ResourceUtils.getString(this,
                AKeyManager.isSecurity() ? R.string.sec_mode_running : R.string.sec_mode_stop));
        passcodeView.setText(AKeyManager.getInstance().isPasscodeSwitchOn() ? R.string.open_passcode_succ : app.im.R.string.security_key_passcode);
        String phone = BiometricSettings.getInstance().getSecurityPhone();
        // Once a phone is bound, the row offers unbinding and names that phone.
        phoneView.setText(TextUtils.isEmpty(phone) ? getString(app.im.R.string.security_phone_bind)
                : getString(app.im.R.string.security_phone_unbind, phone));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private TextView addRow(LinearLayout layout, int id, View.OnClickListener onClick) {
        TextView row = new TextView(this);
        row.setId(id);
        row.setOnClickListener(onClick);
        layout.addView(row);
        return row;
    }

    /**
     * Without a security phone, binds one. With one, sends a code to it and opens the unbinding
     * with the request id of that code.
     */
    private void onPhoneClick() {
        String phone = BiometricSettings.getInstance().getSecurityPhone();
        if (TextUtils.isEmpty(phone)) {
            startActivity(new Intent(this, BindIngPhoneActivity.class));
            return;
        }
        // the unbinding shows the phone that the code went to
        UserManager.getInstance().getUserMe().setSecurityPhone(phone);
        // The answer's request id is taken on the main thread to open the unbinding screen. Any
        // error shows a network-failure toast instead.
        XMPPConnectionManager.getInstance().sendIQWithRx(new SecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), null, null, true))
                .map(answer -> ((SecurityPhoneIQ) answer).getResult_reqId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reqId -> startActivity(new Intent(this, UnBindIngPhoneActivity.class).putExtra("unbind_getsms_reqId", reqId)),
                        e -> getIBaseActivity().showToast(R.string.net_err_op_failed));
    }

    /** Switching the secure mode on asks for the passcode when the account has one. */
    private void onModeClick() {
        if (AKeyManager.isSecurity()) {
            // Turning secure mode off needs no passcode.
            AKeyManager.getInstance().setSecMode(this, "running_switch_off");
            refresh();
        } else if (AKeyManager.getInstance().isPasscodeSwitchOn()) {
            // The passcode result comes back under request code 42, where verifySecurityCode
            // completes the switch.
            PasscodePresenter.Companion.getInstance().queryUserASKeyDataState(getIBaseActivity(),
                    Garderex.SecurityOperate.OpenSafeMode, REQUEST_PASSCODE, this);
        } else {
            // If the mode cannot be switched on, a toast explains why; the labels are refreshed
            // either way.
            if (!AKeyManager.getInstance().setSecMode(this, "running_switch_on")) {
                getIBaseActivity().showToast(R.string.switch_security_mode_after_no_office);
            }
            refresh();
        }
    }

    /** Opens the passcode pad; its result comes back under requestCode. */
    public void showPasscodeInputView(int requestCode, int verifyType) {
        Intent intent = new Intent(this, PasscodeActivity.class);
        intent.putExtra("verify_type_key", verifyType);
        startActivityForResult(intent, requestCode);
    }

    /** Turns the key's passcode on: the pad asks for it twice, then the key keeps it. */
    private void onPasscodeClick() {
        // Without a working key, the passcode cannot be set and the same toast is shown.
        if (AKeyManager.getInstance().getWorkingAKey() == null) {
            getIBaseActivity().showToast(R.string.switch_security_mode_after_no_office);
        } else if (!AKeyManager.getInstance().isPasscodeSwitchOn()) {
            startActivityForResult(new Intent(this, PasscodeActivity.class).putExtra("open_passcode", "open"), REQUEST_OPEN_PASSCODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new-passcode result is handled first and returns, so it never reaches the
        // secure-mode check below.
        if (requestCode == REQUEST_OPEN_PASSCODE && resultCode == Activity.RESULT_OK && data != null) {
            PasscodePresenter.Companion.getInstance().openOrClosePassCode(getIBaseActivity(), true, data.getStringExtra("passcode"))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(text -> {
                        getIBaseActivity().dismissPGDialog();
                        getIBaseActivity().showToast(text);
                        refresh();
                    });
            return;
        }
        // Other request codes, cancelled pads and results without data are ignored.
        if (requestCode != REQUEST_PASSCODE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(), "akey.passcode.secmode",
                data.getStringExtra("passcode"), Garderex.SecurityOperate.OpenSafeMode, result -> {
                    // Any result other than 3 shows the failure toast; the labels are refreshed in
                    // every case.
                    if (result != 3) getIBaseActivity().showToast(R.string.setup_passcode_failed);
                    refresh();
                });
    }
}
