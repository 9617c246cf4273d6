/*
 * Keeps its own sessions list, shared with RecentChatAdapter. prepareSessionData clears and
 * refills it from SessionManager's recent sessions, then notifies the adapter. The selected folder
 * id filters rows by the folder's included session ids or peers. refreshUserFolder reloads the
 * folder map from AppConfigManager, drops a selection that no longer exists and rebuilds the tab
 * bar. The public handler methods, called from outside, mostly reload or redraw the list. showTip
 * drives the tip line, and the desktop line follows a server query run on the io thread and
 * disposed through bindAutoDispose.
 */
package ak.im.ui.activity;

import ak.event.FindBoxFailedEvent;
import ak.im.module.ChatHisBean;
import ak.im.module.UserFolderItem;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ApprovalNotificationManger;
import ak.im.sdk.manager.DesktopSessionManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.module.OnlineSessionInfo;
import ak.im.utils.Log;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.event.AKBotEvent;
import app.event.BotSupportEvent;
import app.event.ComposedGroupAvatarEvent;
import app.event.SystemFraudTipEvent;
import events.ChannelEvent;
import events.DesktopPresenceEvent;
import events.NetChangeEvent;
import events.SessionDeleteEvent;
import events.SetAllMessageEvent;
import im.ui.view.RecentChatAdapter;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The sessions tab of the main screen: the recent chats, most recent first, optionally limited to
 * one session folder, with a tip line for the connection, desktop and fraud notices. A tap opens
 * the chat.
 */
public class SessionFragment extends BaseFragment {
    private static final String TAG = "SessionFragment";

    /**
     * The adapter holds this same list, so it is only mutated in place; the field is final and
     * never replaced.
     */
    private final List<ChatHisBean> sessions = new ArrayList<>();
    private ListView listView;
    private TextView emptyView;
    private TextView tipView;
    private TextView desktopView;
    private RecentChatAdapter adapter;
    /** The session folder shown; empty for all sessions. */
    private String folderId = "";
    /**
     * A LinkedHashMap, so the folder tabs keep the iteration order of the map that
     * AppConfigManager returns.
     */
    private final HashMap<String, UserFolderItem> folders = new LinkedHashMap<>();
    private ViewGroup folderBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(app.im.R.layout.fragment_session, container, false);
        listView = root.findViewById(app.im.R.id.session_list);
        emptyView = root.findViewById(app.im.R.id.session_empty);
        tipView = root.findViewById(app.im.R.id.session_tip);
        desktopView = root.findViewById(app.im.R.id.session_desktop);
        desktopView.setOnClickListener(v -> startActivity(new Intent(getActivity(), DeskTopListActivity.class)));
        // An anonymous subclass adjusts each row after the base adapter builds it.
        adapter = new RecentChatAdapter(getContext(), sessions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // A session row shows its unread count and no check mark.
                row.findViewById(app.im.R.id.views_recent_check).setVisibility(View.GONE);
                TextView unread = row.findViewById(app.im.R.id.views_recent_unread);
                int count = getItem(position).getUnreadCount();
                unread.setText(String.valueOf(count));
                // A count of zero or less hides the badge.
                unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onSessionClick);
        folderBar = root.findViewById(app.im.R.id.session_folder_bar);
        // Folders are loaded before the first data pass because prepareSessionData looks up the
        // selected folder in this map.
        refreshUserFolder();
        prepareSessionData("create-view");
        // A null event is accepted because the method never reads its event and only runs the
        // server query.
        onRefreshDeskTopStatusEvent(null);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserFolder(); // a folder made or changed on the folders page
        prepareSessionData("resume");
    }

    /** The folder bar: all chats, each folder, and the folders page where folders are made and ordered. */
    private void showFolderBar() {
        // Returns when there is no folder bar or the fragment has no context, because the tab
        // labels below need getString.
        if (folderBar == null || getContext() == null) return;
        folderBar.removeAllViews();
        // The bar is cleared first, so with folders turned off it stays empty.
        if (!AppConfigManager.getInstance().supportUserFolder()) return;
        addFolderTab(getString(app.im.R.string.lng_session_folder_chats), v -> selectFolder(""));
        for (UserFolderItem folder : folders.values()) {
            // Each tab captures its own folder, so tapping it selects that folder's id.
            addFolderTab(folder.getName(), v -> selectFolder(folder.getFolderID()));
        }
        addFolderTab(getString(app.im.R.string.files_folder_manage_title), v -> {
            Intent intent = new Intent(getActivity(), UserFolderBaseActivity.class);
            intent.putExtra("purpose", 2);
            startActivity(intent);
        });
    }

    private void addFolderTab(String name, View.OnClickListener click) {
        TextView tab = new TextView(getContext());
        tab.setText(name);
        // Converts 8dp to pixels; for example, 16 px at density 2.0.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        tab.setPadding(pad, pad, pad, pad);
        tab.setOnClickListener(click);
        folderBar.addView(tab);
    }

    private void onSessionClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the list and a detached fragment are ignored.
        if (position < 0 || position >= sessions.size() || getActivity() == null) {
            return;
        }
        ChatHisBean chat = sessions.get(position);
        Intent intent;
        // Groups are tested first, so a group row never reaches the feedback or approval branches.
        // The approval test wraps the peer in String.valueOf, so a null peer becomes the text
        // "null" instead of throwing.
        if ("group".equals(chat.getChatType())) {
            intent = new Intent(getActivity(), GroupChatActivity.class);
            intent.putExtra("aim_group", chat.getWith());
        } else if ("feedback".equals(chat.getChatType()) && AppConfigManager.getInstance().canDealFeedback()) {
            // an operator's feedback row opens the feedback sessions, as the forward list does
            startActivity(new Intent(getActivity(), FeedSessionListActivity.class));
            return;
        } else if (String.valueOf(chat.getWith()).startsWith(ApprovalNotificationManger.NOTIFIER)) {
            // the workflow's notices open their own list, as a notice's intent does
            intent = new Intent(getActivity(), ApprovalNotificationActivity.class);
            // Approval notices use their own chat type, "approval_notice", not the session's, and
            // return before the common extras below are set.
            intent.putExtra("message.prop.chattype", "approval_notice");
            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
            startActivity(intent);
            return;
        } else {
            intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("aim_user", chat.getWith());
        }
        // Group and single chats both receive the session's own chat type and the current security
        // mode.
        intent.putExtra("message.prop.chattype", chat.getChatType());
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        startActivity(intent);
    }

    /** Reloads the sessions of the current folder; reason is logged. */
    public void prepareSessionData(String reason) {
        Log.i(TAG, "prepare session data for " + reason);
        // The full recent list is kept in rows because the unread total below counts every
        // session, not only those shown in the folder.
        List<ChatHisBean> rows = SessionManager.getInstance().getRecentSession();
        // A selected id missing from the map gives null, which shows every session as if no folder
        // were chosen.
        UserFolderItem folder = folderId.isEmpty() ? null : folders.get(folderId);
        sessions.clear();
        List<ChatHisBean> feedback = SessionManager.getInstance().getRecentFeedbackChatHisBean();
        // The feedback row is added only in the all-sessions view, and only the first feedback
        // entry is used.
        if (folder == null && AppConfigManager.getInstance().supportFeedback() && AppConfigManager.getInstance().canDealFeedback()
                && !feedback.isEmpty()) {
            sessions.add(feedback.get(0)); // one row for the feedback sessions, which opens their list
        }
        for (ChatHisBean row : rows) {
            if (folder != null) {
                HashSet<String> included = folder.getAddIncludedSession();
                // A folder with no included set shows nothing. Any other row is kept when either
                // its session id or its peer is in the set.
                if (included == null || !included.contains(row.getSessionId()) && !included.contains(row.getWith())) {
                    continue;
                }
            }
            sessions.add(row);
        }
        // The view fields are checked for null because this public method can run while they are
        // not set.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null) {
            emptyView.setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // Example: rows with 2, 0 and 5 unread give a badge of 7 on MainActivity, even when the
        // folder shows only some of them.
        int total = 0;
        for (ChatHisBean row : rows) {
            total += row.getUnreadCount();
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setMessagePaoPao(total);
        }
    }

    /** The id of the session folder shown, empty for all sessions. */
    public String currentFolderId() {
        return folderId;
    }

    /** Reads the session folders again; a folder that is gone falls back to all sessions. */
    public void refreshUserFolder() {
        folders.clear();
        if (AppConfigManager.getInstance().supportUserFolder()) {
            folders.putAll(AppConfigManager.getInstance().getUserFolderMap());
        }
        // For example, a folder deleted on the folders page is no longer in the map, so the view
        // returns to all sessions.
        if (!folderId.isEmpty() && !folders.containsKey(folderId)) {
            folderId = "";
        }
        showFolderBar();
    }

    /** Shows the sessions of the folder, or all sessions for null or empty. */
    public void selectFolder(String id) {
        // Only the list is reloaded; the tab bar is not rebuilt.
        folderId = id == null ? "" : id;
        prepareSessionData("select-folder");
    }

    public void scrollToHead() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /** Scrolls to the next session with unread messages after the first one shown, wrapping. */
    public void scrollToFirstUnRead() {
        if (listView == null || sessions.isEmpty()) {
            return;
        }
        // Starts after the first visible row and checks n positions, so the visible row itself is
        // checked last.
        int start = listView.getFirstVisiblePosition();
        int n = sessions.size();
        for (int i = 1; i <= n; i++) {
            // Example: with 5 sessions and row 3 first visible, rows 4, 0, 1, 2 and 3 are checked
            // in that order.
            int p = (start + i) % n;
            if (sessions.get(p).getUnreadCount() > 0) {
                listView.setSelection(p);
                return;
            }
        }
    }

    /** Updates the unread count of the one session and redraws the list. */
    public void refreshUnreadByWith(String with) {
        // Every row with that peer takes SessionManager's current count; the unread total on
        // MainActivity is not recalculated here.
        for (ChatHisBean row : sessions) {
            if (row.getWith() != null && row.getWith().equals(with)) {
                row.setUnreadCount(SessionManager.getInstance().getUnread(with));
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void handleLicenseChanged(BotSupportEvent event) {
        prepareSessionData("license-changed");
    }

    public void handleSetAllMessageEvent(SetAllMessageEvent event) {
        prepareSessionData("set-all-message");
    }

    /** Shows the offline tip while the network is away, and reloads once it is back. */
    public void handleNetChangeEvent(NetChangeEvent event) {
        String action = event.getAction();
        // Any action containing "on-line" counts as online; a null action counts as offline.
        boolean online = action != null && action.contains("on-line");
        // Going online clears the tip, even one left by a fraud or find-box notice.
        showTip(online ? null : getString(app.im.R.string.session_tip_offline));
        if (online) {
            prepareSessionData("net-change");
        }
    }

    public void handleSatelliteDeviceConnectStateEvent(String state) {
        // Any other state clears the tip, and the state string itself becomes the logged reason.
        showTip("satellite-connect".equals(state) ? getString(app.im.R.string.session_tip_satellite) : null);
        prepareSessionData(state);
    }

    public void handleGroupAvatarComposeCompleteEvent(ComposedGroupAvatarEvent event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void handleSessionDeleteEvent(SessionDeleteEvent event) {
        prepareSessionData("session-delete");
    }

    public void handleChannelEvent(ChannelEvent event) {
        prepareSessionData("channel");
    }

    public void handleBotEvent(AKBotEvent event) {
        // The event's action becomes part of the logged reason.
        prepareSessionData("bot-" + event.action);
    }

    public void onUserInfoChangedEvent() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onSystemFraudTipEvent(SystemFraudTipEvent event) {
        // The fraud tip stays until a network or satellite event replaces or clears it.
        showTip(getString(app.im.R.string.session_tip_fraud));
    }

    public void onFindBoxFailedEvent(FindBoxFailedEvent event) {
        // A null or empty error hides the tip line instead of showing it.
        showTip(event.getError());
    }

    /** Asks the server for the desktop sessions and shows their line, which opens their list, while one is online. */
    public void onRefreshDeskTopStatusEvent(DesktopPresenceEvent event) {
        // Any failure of the query is only logged, and the desktop line stays as it was.
        Observable.fromCallable(() -> {
                    OnlineSessionInfo info = DesktopSessionManager.getInstance().queryOnlineDesktopSessions();
                    // A null result and a zero count both mean that no desktop session is online.
                    return info != null && info.getmTotalCount() > 0;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(this.<Boolean>bindAutoDispose())
                .subscribe(online -> {
                    // The result can arrive after the fragment is detached; isAdded skips the view
                    // update in that case.
                    if (isAdded()) {
                        desktopView.setVisibility(online ? View.VISIBLE : View.GONE);
                    }
                }, e -> Log.w(TAG, "query desktop sessions failed," + e.getMessage()));
    }

    /** Shows the tip line, or hides it for null. */
    private void showTip(String text) {
        if (tipView == null) {
            return;
        }
        if (text == null || text.isEmpty()) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setText(text);
            tipView.setVisibility(View.VISIBLE);
        }
    }
}
