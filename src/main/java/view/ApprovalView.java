package view;

import java.util.List;

import ak.im.module.ChatMessage;

/**
 * The approval notification list as its presenter fills it.
 */
public interface ApprovalView {
    /** Replaces the shown messages; returns the list now shown. */
    List<ChatMessage> refreshData(List<ChatMessage> messages);

    /** Appends an older page; returns the list now shown. */
    List<ChatMessage> addData(List<ChatMessage> messages);

    void deleteMessage(ChatMessage chatMessage);

    void notifyDataChanged();
}
