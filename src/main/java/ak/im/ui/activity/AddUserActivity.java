/*
 * Reads a trimmed user name and note from two fields, refuses an empty name with a toast, and
 * otherwise runs the subscription request on an I/O thread. The outcome comes back on the main
 * thread: success toasts and closes the screen, while failure logs, toasts and leaves the screen
 * open so the request can be tried again.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.UserManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Adds a contact: the user name typed in gets a subscription request carrying the note, and the
 * screen closes once the request is sent.
 */
public class AddUserActivity extends SwipeBackActivity {
    private static final String TAG = "AddUserActivity";
    private EditText nameInput;
    private EditText noteInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_add_user);
        findViewById(app.im.R.id.add_user_back).setOnClickListener(v -> finish());
        nameInput = findViewById(app.im.R.id.add_user_name);
        noteInput = findViewById(app.im.R.id.add_user_note);
        findViewById(app.im.R.id.add_user_send).setOnClickListener(v -> sendRequest());
    }

    private void sendRequest() {
        String name = nameInput.getText().toString().trim();
        // The name is trimmed first, so a name of spaces only counts as empty and no request goes
        // out.
        if (TextUtils.isEmpty(name)) {
            getIBaseActivity().showToast(getString(app.im.R.string.add_user_empty));
            return;
        }
        String note = noteInput.getText().toString().trim();
        // The request blocks, so it runs on the I/O scheduler. The true it returns only marks
        // success; any exception from createSubscriber lands in the error handler instead.
        Observable.fromCallable(() -> {
                    UserManager.getInstance().createSubscriber(GardeRexUtils.jidOfName(name), name, note);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(this.<Boolean>bindAutoDispose())
                .subscribe(ok -> {
                    getIBaseActivity().showToast(getString(app.im.R.string.add_user_sent));
                    finish();
                }, e -> {
                    Log.w(TAG, "add user failed," + e.getMessage());
                    getIBaseActivity().showToast(getString(app.im.R.string.add_user_failed));
                });
    }
}
