/*
 * Rebuilds the list on every resume. It merges the messages of each session in the session map
 * whose key starts with "notification", sorts them by numeric timestamp, and turns each into one
 * text row. Rows that carry a NotificationBean take their title and hint from NotificationManger
 * for the bean's type; the others show the raw content. The empty view is shown only when no rows
 * result.
 */
package ak.im.ui.activity;

import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.NotificationBean;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NotificationManger;
import ak.im.sdk.manager.SessionManager;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The system notifications the account received (the messages of its "notification" sessions),
 * newest first, each as its title and hint.
 */
public class NotificationListActivity extends SwipeBackActivity {
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_notification_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(app.im.R.id.notification_list)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<ChatMessage> notices = new ArrayList<>();
        for (Map.Entry<String, AKSessionBean> e : SessionManager.getInstance().getRealmSessionMap().entrySet()) {
            // Keys are matched by prefix, so several notification sessions are merged into one
            // list.
            if (e.getKey() != null && e.getKey().startsWith("notification")) {
                notices.addAll(MessageManager.getInstance().getMessagesWith(e.getKey()));
            }
        }
        // The arguments are reversed (b before a), so larger timestamps come first; a message
        // whose timestamp cannot be parsed counts as 0 and sorts last.
        notices.sort((a, b) -> Long.compare(time(b), time(a)));
        List<String> lines = new ArrayList<>();
        NotificationManger nm = NotificationManger.Companion.getInstance();
        for (ChatMessage m : notices) {
            NotificationBean bean = m.getNotificationBean();
            if (bean == null) {
                lines.add(m.getContent());
            } else {
                String type = bean.getNotificationType();
                // Title and hint are joined by a newline into a single list item.
                lines.add(nm.getSystemNoticeTile(type) + "\n" + nm.parseNotificationBean2Hint(bean, type, false));
            }
        }
        adapter.clear();
        adapter.addAll(lines);
        findViewById(app.im.R.id.notification_list_empty).setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Parses the timestamp string as a long. Any failure, including a null or non-numeric value,
     * yields 0, so one bad message cannot break the sort.
     */
    private static long time(ChatMessage m) {
        try {
            return Long.parseLong(m.getTimestamp());
        } catch (Exception e) {
            return 0;
        }
    }
}
