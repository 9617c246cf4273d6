/*
 * Turns the "aim_group" extra into a simple name, looks the group up by it, and fills in the title
 * and member count from that group. The chat button is wired only when a group is found: it opens
 * GroupChatActivity with the group's full name and the current security mode. A null extra or an
 * unknown group leaves the member line unset and disables the button.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.GroupManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A group's card, for the group named by the "aim_group" extra: its name and member count, and a
 * button that opens the group chat. An unknown group shows a notice instead.
 */
public class NewGroupInfoActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_new_group_info);
        findViewById(app.im.R.id.new_group_info_back).setOnClickListener(v -> finish());
        String name = getIntent().getStringExtra("aim_group");
        TextView nameView = findViewById(app.im.R.id.new_group_info_name);
        TextView membersView = findViewById(app.im.R.id.new_group_info_members);
        // A null extra skips both GroupManager calls; otherwise the group is fetched by the simple
        // name derived from the extra, not by the extra itself.
        Group group = name == null ? null : GroupManager.getInstance()
                .getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(name));
        if (group == null) {
            nameView.setText(app.im.R.string.new_group_info_missing);
            findViewById(app.im.R.id.new_group_info_chat).setEnabled(false);
            // Returning here leaves the member view empty and gives the disabled chat button no
            // click listener.
            return;
        }
        String nick = group.getNickName();
        // A null or empty nickname falls back to the simple name.
        nameView.setText(nick == null || nick.isEmpty() ? group.getSimpleName() : nick);
        // A null member list counts as zero members rather than failing.
        int count = group.getMemberListName() == null ? 0 : group.getMemberListName().size();
        membersView.setText(getString(app.im.R.string.new_group_info_members, count));
        findViewById(app.im.R.id.new_group_info_chat).setOnClickListener(v -> {
            Intent intent = new Intent(this, GroupChatActivity.class);
            intent.putExtra("aim_group", group.getName());
            // The security mode is read when the button is tapped, not when the screen was
            // created.
            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
            startActivity(intent);
        });
    }
}
