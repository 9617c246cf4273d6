/*
 * Redraws the chat with one peer from UnstableChatManager's message list, first in onCreate and
 * again on every CipherDeleteEvent delivered on the main thread. EventBus registration comes last
 * in onCreate, after the adapter exists, because refresh writes to it. An activity that finishes
 * early for a missing peer never registers, which is why onDestroy checks before unregistering.
 * The end button ends the manager's active chat before closing the screen, and each resume clears
 * the security session notification.
 */
package ak.im.ui.activity;

import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import app.event.CipherDeleteEvent;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The private (unstable) chat with one peer: its messages, which go when the chat is ended.
 * Started with "aim_user" (the peer's JID), "unstable.key" (the JID of who opened the chat) and
 * "message.prop.chattype" "unstable".
 */
public class NewUnStableChatActivity extends SwipeBackActivity {
    /**
     * Set once in onCreate. Both the title and refresh use only its part before the "@".
     */
    private String peerJid;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_unstable_chat);
        peerJid = getIntent().getStringExtra("aim_user");
        if (peerJid == null) {
            finish();
            return;
        }
        User peer = UserManager.getInstance().getUserIncontacters(peerJid);
        // Without a contact entry the title uses the JID's part before "@"; for example,
        // "bob@host" gives "bob".
        String name = peer != null ? peer.getDisplayName() : peerJid.split("@")[0];
        ((TextView) findViewById(app.im.R.id.unstable_chat_title)).setText(getString(app.im.R.string.unstable_chat_title, name));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(app.im.R.id.unstable_chat_list)).setAdapter(adapter);
        findViewById(app.im.R.id.unstable_chat_end).setOnClickListener(v -> {
            UnstableChatManager.getIntance().finishActiveChat();
            Toast.makeText(this, app.im.R.string.unstable_chat_ended, Toast.LENGTH_SHORT).show();
            finish();
        });
        EventBus.getDefault().register(this);
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NoticeManager.getInstance().clearSecuritySessionNotify();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** A message of the chat arrived or changed. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CipherDeleteEvent event) {
        refresh();
    }

    private void refresh() {
        List<String> lines = new ArrayList<>();
        // Messages with no counterpart are kept. The others are kept only when the part before "@"
        // equals the peer's, so a different domain or resource after "@" still matches.
        String peer = peerJid.split("@")[0];
        for (ChatMessage m : UnstableChatManager.getIntance().getUnStableMessageList()) {
            if (m.getWith() != null && !m.getWith().split("@")[0].equals(peer)) continue;
            // Any direction other than "recv_message" is labelled with the current user's name.
            String who = "recv_message".equals(m.getDir()) ? peer : UserManager.getInstance().getUserMe().getName();
            lines.add(who + ": " + m.getContent());
        }
        // The list is rebuilt from scratch on each refresh, not patched.
        adapter.clear();
        adapter.addAll(lines);
    }
}
