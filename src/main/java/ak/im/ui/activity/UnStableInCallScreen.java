/*
 * Reads the caller's call info, shows the caller's contact name or the part of the JID before "@",
 * and waits for one of two buttons. Both buttons clear the security-session notification first.
 * Accept starts the unstable chat screen with the chat key from UnstableChatManager. Refuse ends
 * the active chat only when one exists with this caller. Either choice closes this screen.
 */
package ak.im.ui.activity;

import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An invitation to a private (unstable) chat, from the "unstablecallinfo_key" extra: accept
 * opens the chat, refuse ends it.
 */
public class UnStableInCallScreen extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_unstable_in_call);
        UnStableCallInfo info = getIntent().getParcelableExtra("unstablecallinfo_key");
        // Without a JID there is nobody to name or answer, so the screen closes at once.
        if (info == null || info.getJID() == null) {
            finish();
            return;
        }
        String jid = info.getJID();
        User user = UserManager.getInstance().getUserIncontacters(jid);
        // Example: a caller "u1@host" who is not a contact shows as "u1"; a JID without "@" shows
        // whole.
        String name = user != null ? user.getDisplayName() : jid.split("@")[0];
        ((TextView) findViewById(app.im.R.id.unstable_in_call_hint)).setText(getString(app.im.R.string.unstable_in_call_hint, name));
        findViewById(app.im.R.id.unstable_in_call_accept).setOnClickListener(v -> {
            NoticeManager.getInstance().clearSecuritySessionNotify();
            Intent chat = new Intent(this, NewUnStableChatActivity.class);
            chat.putExtra("message.prop.chattype", "unstable");
            // The chat key is looked up from the current user's JID and the caller's JID.
            chat.putExtra("unstable.key", UnstableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), jid));
            chat.putExtra("aim_user", jid);
            startActivity(chat);
            finish();
        });
        findViewById(app.im.R.id.unstable_in_call_refuse).setOnClickListener(v -> {
            NoticeManager.getInstance().clearSecuritySessionNotify();
            // Refusing ends a chat only when one with this caller is active; otherwise it just
            // closes the screen.
            if (UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), jid)) {
                UnstableChatManager.getIntance().finishActiveChat();
            }
            finish();
        });
    }
}
