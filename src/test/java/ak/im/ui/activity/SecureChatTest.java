/*
 * Walks alice through the settings screens to bind the key, then toggles the secure mode from the
 * main screen's key button. One test also reads bob's message and answers it in the chat; the
 * other sets a key passcode and is asked for it when the mode is switched on. bob is a second XMPP
 * connection, and messages sent to it are collected in a queue that the first test polls. Screens
 * are chained with next, which builds whatever activity the previous one started. pad answers
 * passcode prompts and returns their result to the asking screen. tearDown switches secure mode
 * off, logs out and disconnects bob.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AKeyManager;
import ak.im.ui.activity.settings.DoublePasscodeActivity;
import ak.im.ui.activity.settings.PasscodeActivity;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import ak.im.ui.activity.settings.SettingsActivity;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.Reach;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.LinkedBlockingQueue;

/** A new user binds the key, switches the secure mode on and reads and answers bob's message. */
@RunWith(RobolectricTestRunner.class)
public class SecureChatTest {
    @Rule
    public ServerRule server = new ServerRule();
    private XMPPTCPConnection bob;

    @After
    public void tearDown() {
        SecureMode.off();
        LoginHelper.logOut();
        // Only the first test connects bob, so the field is null after the second.
        if (bob != null) bob.disconnect();
    }

    /** Whether a shown text view under the view holds the text. */
    private static boolean shows(View v, String text) {
        // A text view counts only while shown, so hidden rows holding the text do not match.
        if (v instanceof TextView) return v.isShown() && text.equals(((TextView) v).getText().toString());
        // The loop condition also checks for ViewGroup, so a view that is neither kind falls
        // through to false; children are searched depth-first.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call pops one started intent, so calls must follow the order in which screens were
        // opened; the type is not checked against the intent.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theKeyBoundOnTheSecuritySettingsOpensTheChatToReadAndAnswer() throws Exception {
        LoginHelper.makeFriends(server, "alice", "bob");
        bob = LoginHelper.connect(server, "bob");
        LinkedBlockingQueue<Message> toBob = new LinkedBlockingQueue<>();
        // The listener runs on Smack's thread, so a LinkedBlockingQueue is used and the test
        // thread can read it while it fills; the MESSAGE filter makes the cast hold.
        bob.addAsyncStanzaListener(s -> toBob.offer((Message) s), StanzaTypeFilter.MESSAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup();
        MainActivity main = controller.get();
        // bob sends before alice navigates, so a session for him can exist by the time the session
        // list is checked.
        bob.sendStanza(LoginHelper.chatMessage("alice@" + server.server.getDomain(), "text", "hello alice"));

        assertFalse(main.findViewById(R.id.aukey_online_img).isShown()); // no key bound yet
        main.findViewById(R.id.tab_mine_layout).performClick();
        main.getMineFragment().getView().findViewById(R.id.ll_start_settings).performClick();
        Activity settings = next(main, SettingsActivity.class);
        settings.findViewById(R.id.settings_security).performClick();
        SecuritySettingActivity security = next(settings, SecuritySettingActivity.class);
        assertEquals("Not bound", ((TextView) security.findViewById(R.id.security_binding_text)).getText().toString());
        SecureMode.bind(security);

        // Pausing and resuming the main activity stands in for returning to it from the settings,
        // which lets it show the key button again.
        controller.pause().resume(); // back on the main screen
        View keyButton = main.findViewById(R.id.aukey_online_img);
        assertTrue(keyButton.isShown());
        keyButton.performClick(); // the binding switched the mode on: off, then on again
        assertFalse(AKeyManager.isSecurity());
        keyButton.performClick();
        assertTrue(AKeyManager.isSecurity());

        main.findViewById(R.id.tab_message_layout).performClick();
        ListView sessions = main.getSessionFragment().getView().findViewById(R.id.session_list);
        // The list must hold exactly one session, bob's, before its first row is clicked.
        assertTrue(AliceAndBob.waitFor(() -> sessions.getAdapter().getCount() == 1));
        sessions.performItemClick(sessions.getAdapter().getView(0, null, sessions), 0, 0);
        ChatActivity chat = next(main, ChatActivity.class);
        assertTrue(AliceAndBob.waitFor(() -> shows(chat.findViewById(R.id.chat_message_list), "hello alice")));
        Reach.type(chat.findViewById(R.id.chat_content), "hello bob");
        Reach.tap(chat.findViewById(R.id.chat_normal_sendbtn));
        // The queue is streamed without being drained, so any message bob received so far can
        // match.
        assertTrue(AliceAndBob.waitFor(() -> toBob.stream().anyMatch(got -> "hello bob".equals(got.getBody()))));
    }

    /** Opens the pad that the screen asked for, taps the code's six digits wherever the pad shows them and hands its answer back. */
    private static void pad(Activity from, Class<? extends Activity> type, String code) throws InterruptedException {
        Intent[] asked = new Intent[1]; // what other screens started before is passed over
        // Each getNextStartedActivityForResult call pops one entry, so requests for other screens
        // are discarded. The assignment inside the condition stores the intent only when the type
        // matches; the null check keeps the condition true once it is stored.
        assertTrue(AliceAndBob.waitFor(() -> {
            ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
            return r != null && type.getName().equals(r.intent.getComponent().getClassName()) && (asked[0] = r.intent) != null;
        }));
        Intent ask = asked[0];
        ActivityController<? extends Activity> pad = Robolectric.buildActivity(type, ask).setup();
        Reach.shown(pad.get().findViewById(R.id.text_error)); // the keypad leaves its error line and boxes in the window
        Reach.shown(pad.get().findViewById(R.id.edittext6));
        // For each digit, every key is scanned and matched by its label rather than by its id, so
        // the digit is found wherever the pad placed it.
        for (char digit : code.toCharArray()) {
            for (int key : new int[]{R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9}) {
                Button b = pad.get().findViewById(key);
                if (b.getText().toString().equals(String.valueOf(digit))) Reach.tap(b);
            }
        }
        // A passcode pad opened with "open_passcode" asks for the code again on a second pad. This
        // recursion enters the same code there and returns that result to the first pad.
        if (type == PasscodeActivity.class && ask.hasExtra("open_passcode")) pad(pad.get(), DoublePasscodeActivity.class, code);
        // The pad is destroyed first and its result read afterwards; the result is then delivered
        // to the screen that asked.
        Activity done = pad.pause().stop().destroy().get();
        shadowOf(from).receiveResult(ask, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    @Test
    public void theKeysPasscodeTurnedOnInTheSecuritySettingsIsAskedByTheKeyButton() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tab_mine_layout).performClick();
        main.getMineFragment().getView().findViewById(R.id.ll_start_settings).performClick();
        Activity settings = next(main, SettingsActivity.class);
        settings.findViewById(R.id.settings_security).performClick();
        SecuritySettingActivity security = next(settings, SecuritySettingActivity.class);
        SecureMode.bind(security);
        TextView passcode = security.findViewById(R.id.security_key_passcode);
        passcode.performClick();
        // This sets the key passcode to "135790".
        pad(security, PasscodeActivity.class, "135790"); // entered twice
        assertTrue(AliceAndBob.waitFor(() -> "Passcode turned on".equals(passcode.getText().toString())));

        controller.pause().resume(); // back on the main screen
        View keyButton = main.findViewById(R.id.aukey_online_img);
        keyButton.performClick(); // the binding switched the mode on: off
        assertFalse(AKeyManager.isSecurity());
        keyButton.performClick();
        // "246801" differs from the passcode set above, so the expected toast appears and the mode
        // stays off; "135790" below switches it on.
        pad(main, PasscodeActivity.class, "246801");
        assertTrue(AliceAndBob.waitFor(() -> "Could not set the passcode".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(AKeyManager.isSecurity());
        keyButton.performClick();
        pad(main, PasscodeActivity.class, "135790");
        assertTrue(AliceAndBob.waitFor(AKeyManager::isSecurity));
    }
}
