package ak.im.ui.activity;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.GardeRexUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import event.RefreshActionEvent;
import event.RemoveObjectEvent;
import event.ThumbLoadOverEvent;
import im.ui.view.AttachFileManageAdapter;
import listener.ItemClickListener;

/**
 * The files of one chat (the "with" argument): the messages with an attachment, sorted by time or
 * by name through a popup menu. The host's right-hand menu switches selection mode, and a
 * RemoveObjectEvent deletes the selected files.
 */
public class AttachFilesFragment extends BaseFragment {
    private final List<ChatMessage> files = new ArrayList<>();
    /** The selected messages by unique id, shared with the adapter. */
    private final HashMap<String, ChatMessage> selected = new HashMap<>();
    private ListView listView;
    private TextView sortView;
    private TextView emptyView;
    private AttachFileManageAdapter adapter;
    private String with;
    private boolean sortByName;
    private boolean selectMode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(app.im.R.layout.fragment_attach_files, container, false);
        Bundle args = getArguments();
        with = args == null ? null : args.getString("with");
        listView = root.findViewById(app.im.R.id.attach_list);
        sortView = root.findViewById(app.im.R.id.attach_sort);
        emptyView = root.findViewById(app.im.R.id.attach_empty);
        adapter = new AttachFileManageAdapter(inflater.getContext(), files, selected);
        adapter.setClickListener(new ItemClickListener(getActivity()) {
            @Override
            public void onClick(View v) {
                if (!isIgnoreClick()) {
                    onFileClick(v);
                }
            }
        });
        listView.setAdapter(adapter);
        sortView.setOnClickListener(this::showSortPopup);
        refreshView4NewData();
        return root;
    }

    /** Reloads the chat's files and shows them in the chosen order. */
    public void refreshView4NewData() {
        files.clear();
        if (with != null) {
            for (ChatMessage m : MessageManager.getInstance().getMessagesWith(with)) {
                if (m.getAttachment() != null) {
                    files.add(m);
                }
            }
        }
        Set<String> ids = new HashSet<>();
        for (ChatMessage m : files) {
            ids.add(m.getUniqueId());
        }
        selected.keySet().retainAll(ids);
        showFiles();
    }

    private void showFiles() {
        if (sortByName) {
            Collections.sort(files, (a, b) -> fileName(a).compareToIgnoreCase(fileName(b)));
        } else {
            Collections.sort(files, (a, b) -> String.valueOf(b.getTimestamp()).compareTo(String.valueOf(a.getTimestamp())));
        }
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        sortView.setText(sortByName ? app.im.R.string.attach_sort_name : app.im.R.string.attach_sort_time);
    }

    private static String fileName(ChatMessage m) {
        Attachment a = m.getAttachment();
        String name = a == null ? null : a.getFilename();
        return name == null ? "" : name;
    }

    /**
     * A tap on a row: in selection mode it selects or unselects the row's message; else it opens the
     * downloaded file, or downloads it with the row's progress shown.
     */
    private void onFileClick(View view) {
        if (!(view.getTag() instanceof Integer)) {
            return;
        }
        int position = (Integer) view.getTag();
        if (position < 0 || position >= files.size()) {
            return;
        }
        ChatMessage m = files.get(position);
        if (!selectMode) {
            if (FileUtil.checkPathValid(m.getAttachment().getSrcUri())) {
                GardeRexUtils.openFile(getActivity(), m.getAttachment().getSrcUri());
            } else if (!DownloadFileManager.getInstance().isDownloading(m.getUniqueId())) {
                DownloadFileManager.getInstance().addDownloadFileRunnable(m, m.getUniqueId(), getActivity(), fileName(m), position);
            }
            return;
        }
        if (selected.remove(m.getUniqueId()) == null) {
            selected.put(m.getUniqueId(), m);
        }
        adapter.notifyDataSetChanged();
    }

    /** The host's right-hand menu: turns selection mode on or off and renames the menu. */
    public void onClickRightMenu(View view) {
        selectMode = !selectMode;
        if (adapter != null) {
            // Also clears the selection, on entering and on leaving selection mode.
            adapter.setNeedShowSelect(selectMode);
        } else {
            selected.clear();
        }
        showFiles();
        String title = getString(selectMode ? app.im.R.string.attach_cancel : app.im.R.string.attach_select);
        EventBusUtils.sendEvent(new RefreshActionEvent(AttachFilesFragment.class.toString(), "articleTitle", title));
    }

    /** Deletes the files of the selected messages and reloads the list. */
    public void reMoveObject(RemoveObjectEvent event) {
        for (ChatMessage m : selected.values()) {
            MessageManager.getInstance().deleteChatMessageAttachment(m);
        }
        selected.clear();
        refreshView4NewData();
    }

    /** Redraws the rows once their thumbnails are in. */
    public void handleThumbLoadOverEvent(ThumbLoadOverEvent event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public List<ChatMessage> getSelectedFiles() {
        return new ArrayList<>(selected.values());
    }

    /** The row holder of the message at the position, while its row is on screen; else null. */
    public AttachFileManageAdapter.ViewHolder getViewHolderByPos(int position) {
        if (listView == null) {
            return null;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row != null && row.getTag() instanceof AttachFileManageAdapter.ViewHolder) {
            return (AttachFileManageAdapter.ViewHolder) row.getTag();
        }
        return null;
    }

    private void showSortPopup(View anchor) {
        View content = LayoutInflater.from(anchor.getContext()).inflate(app.im.R.layout.popup_attach_sort, null);
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        TextView nameText = content.findViewById(app.im.R.id.attach_sort_name);
        ImageView nameIcon = content.findViewById(app.im.R.id.attach_sort_name_icon);
        TextView timeText = content.findViewById(app.im.R.id.attach_sort_time);
        ImageView timeIcon = content.findViewById(app.im.R.id.attach_sort_time_icon);
        nameIcon.setVisibility(sortByName ? View.VISIBLE : View.INVISIBLE);
        timeIcon.setVisibility(sortByName ? View.INVISIBLE : View.VISIBLE);
        PopupClickListener listener = new PopupClickListener(this, popup, nameText, nameIcon, timeText, timeIcon);
        content.findViewById(app.im.R.id.attach_sort_name_row).setOnClickListener(listener);
        content.findViewById(app.im.R.id.attach_sort_time_row).setOnClickListener(listener);
        nameText.setOnClickListener(listener);
        timeText.setOnClickListener(listener);
        popup.showAsDropDown(anchor);
    }

    /**
     * A tap in the sort popup: the title (by name) or the subtitle (by time) row picks the order,
     * marks its icon, and the popup closes.
     */
    static void handlePopupClick(AttachFilesFragment owner, PopupWindow popupWindow, TextView titleText,
                                 ImageView titleIcon, TextView subtitleText, ImageView subtitleIcon, View v) {
        boolean byName = v == titleText || v == titleText.getParent();
        titleIcon.setVisibility(byName ? View.VISIBLE : View.INVISIBLE);
        subtitleIcon.setVisibility(byName ? View.INVISIBLE : View.VISIBLE);
        owner.sortByName = byName;
        owner.showFiles();
        popupWindow.dismiss();
    }
}
