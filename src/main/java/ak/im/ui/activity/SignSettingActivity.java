/*
 * Resolves the group from the "aim_group" extra and fills three check boxes and a text field from
 * extras, using the group's own flags when an extra is absent. On save, all four values go to
 * GroupManager as key/value string pairs. The server call runs on the io scheduler and reports
 * back on the main thread, bound to this screen's lifetime. A "success" reply broadcasts a group
 * refresh and closes the screen; any other reply is shown as a toast.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.im.ContextBroadcaster;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import rx.RxObserver;

/**
 * A group's sign-in settings: whether members sign in daily, whether everyone sees who signed
 * in, whether opening the group signs one in, and the sign-in message. Starts from the extras
 * the group screens pass and saves them to the server.
 */
public class SignSettingActivity extends SwipeBackActivity {
    /**
     * Set once in onCreate; save relies on it being non-null, which onCreate ensures by finishing
     * otherwise.
     */
    private Group group;
    private CheckBox switchBox;
    private CheckBox publicBox;
    private CheckBox autoBox;
    private EditText messageEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_sign_setting);
        Intent intent = getIntent();
        // The extra carries a full group name, which is converted to the simple name that
        // getGroupBySimpleName expects.
        group = GroupManager.getInstance().getGroupBySimpleName(
                GroupManager.getInstance().getSimpleNameByGroupname(intent.getStringExtra("aim_group")));
        // Finishing here keeps the reads of the group's sign flags below, and save later, from
        // running on null.
        if (group == null) {
            finish();
            return;
        }
        TextView back = findViewById(app.im.R.id.tv_title_back);
        back.setText(app.im.R.string.groups_sign_setting_title);
        back.setOnClickListener(v -> finish());
        switchBox = findViewById(app.im.R.id.cb_sign_in_switch);
        publicBox = findViewById(app.im.R.id.cb_sign_in_public);
        autoBox = findViewById(app.im.R.id.cb_sign_in_auto);
        messageEdit = findViewById(app.im.R.id.et_sign_in_message);
        // An extra, when present, wins over the stored flag; the group's flag is only the
        // fallback.
        switchBox.setChecked(intent.getBooleanExtra("sign_in_switch", group.isOpenOfSign()));
        publicBox.setChecked(intent.getBooleanExtra("sign_in_public", group.isPublicOfSign()));
        autoBox.setChecked(intent.getBooleanExtra("sign_in_auto", group.isAutoOfSign()));
        String message = intent.getStringExtra("sign_in_message");
        // A missing message shows as an empty field rather than the text "null".
        messageEdit.setText(message == null ? "" : message);
        findViewById(app.im.R.id.btn_sign_save).setOnClickListener(v -> save());
    }

    private void save() {
        // Keys and values are paired by index, so both arrays must keep the same order and length.
        String[] keys = {"sign_in_switch", "sign_in_public", "sign_in_auto", "sign_in_message"};
        // The booleans are sent as "true"/"false" strings, and the message is trimmed, so an
        // all-blank entry is saved as empty.
        String[] values = {String.valueOf(switchBox.isChecked()), String.valueOf(publicBox.isChecked()),
                String.valueOf(autoBox.isChecked()), messageEdit.getText().toString().trim()};
        // The progress dialog opened here is dismissed in both onNext and onError.
        getIBaseActivity().showPGDialog(null, getString(app.im.R.string.groups_save));
        GroupManager.getInstance().updateGroupInfoToServerWithRx(group, keys, values)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(this.<String>bindAutoDispose())
                .subscribe(new RxObserver<String>() {
                    @Override
                    public void onNext(String result) {
                        getIBaseActivity().dismissPGDialog();
                        // Only the exact reply "success" counts; any other text is shown to the
                        // user and the screen stays open for another try.
                        if ("success".equals(result)) {
                            ContextBroadcaster.sendRefreshGroupInfoBrocast(group.getName());
                            finish();
                        } else {
                            getIBaseActivity().showToast(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // RxObserver's own onError runs before the dialog is dismissed and the
                        // message is toasted.
                        super.onError(e);
                        getIBaseActivity().dismissPGDialog();
                        getIBaseActivity().showToast(e.getMessage());
                    }
                });
    }
}
