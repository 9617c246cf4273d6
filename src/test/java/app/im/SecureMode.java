package app.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import ak.im.ui.activity.settings.SecuritySettingActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.view.abkey.BleKeyLink;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The secure mode as the signed-in user switches it on: the security settings list the key in
 * range, its settings bind it with the key's button, and the binding switches the mode on.
 */
public final class SecureMode {
    private SecureMode() {
    }

    /** Opens the security settings, as the settings' security row does, and binds the key found. */
    public static void on() throws InterruptedException {
        bind(Robolectric.buildActivity(SecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecuritySettingActivity.class)).setup().get());
    }

    /** Taps the key found on the security settings, then bind on its settings, and presses the key's button. */
    public static void bind(Activity security) throws InterruptedException {
        BleKeyLink.resetSimulatedKey(); // a key in range that no account holds
        ListView keys = security.findViewById(R.id.security_key_list);
        keys.performItemClick(keys.getAdapter().getView(0, null, keys), 0, 0);
        ABKeySettingActivity key = Robolectric.buildActivity(ABKeySettingActivity.class,
                nextStarted(security, ABKeySettingActivity.class).intent).setup().get();
        key.findViewById(R.id.abkey_bind).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row acts a second later
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        assertTrue("the key's settings opened no key input screen", AliceAndBob.waitFor(() -> (asked[0] = nextStarted(key, ABKeyKeyInputActivity.class)) != null));
        ShadowActivity.IntentForResult started = asked[0];
        Intent wait = started.intent;
        ActivityController<ABKeyKeyInputActivity> screen = Robolectric.buildActivity(ABKeyKeyInputActivity.class, wait).setup();
        ABKeyKeyInputActivity input = screen.get();
        assertTrue("the key input screen did not take the key's button", AliceAndBob.waitFor(() -> { // pressed again until the screen takes it, once the key is connected
            BleKeyLink.pressButton();
            return input.isFinishing();
        }));
        int result = shadowOf(input).getResultCode(); // the answer it finished with, which the phone hands back
        Intent data = shadowOf(input).getResultIntent();
        screen.pause().stop().destroy(); // the phone takes the finished screen away, and its countdown with it
        shadowOf(key).callOnActivityResult(started.requestCode, result, data); // to the screen that asked, with its own request
        String question = key.getString(R.string.akey_bind_confirm);
        AlertDialog[] ask = new AlertDialog[1]; // the question whether to bind, once it shows, among the dialogs shown
        assertTrue("no bind question after the key input screen answered " + result + " to request " + started.requestCode,
                AliceAndBob.waitFor(() -> (ask[0] = shown(question)) != null));
        Reach.tap(ask[0].getButton(AlertDialog.BUTTON_POSITIVE));
        TextView bind = key.findViewById(R.id.abkey_bind_name);
        assertTrue("the key's settings do not show it bound", AliceAndBob.waitFor(() -> key.getString(R.string.akey_unbind).equals(bind.getText().toString())));
        assertTrue("bound, but the secure mode is off", AKeyManager.isSecurity());
    }

    /** The next start of a screen of that type; the started list is the phone's, so starts of other screens still in it are passed over. */
    private static ShadowActivity.IntentForResult nextStarted(Activity from, Class<?> type) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) return next;
        }
        return null;
    }

    /** The dialog shown that asks the question, with its answer button shown; null while none does. */
    private static AlertDialog shown(String question) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && question.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                Button yes = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (yes != null && yes.isShown()) return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Switches the mode off, as its switch does, and forgets the key found, the account's binding and passcode with it. */
    public static void off() {
        AKeyManager.getInstance().closeSecMode(true);
        UserManager.getInstance().getUserMe().setBindingID(null);
        UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
        AKeyManager.getInstance().delAKey(BleKeyLink.KEY_ADDRESS);
    }
}
