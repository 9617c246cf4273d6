package ui;

import java.util.List;

import ak.im.module.ChatMessage;

/**
 * A chat screen as the cloud-vault move drives it.
 */
public interface MiYunView {
    void showLoading(boolean showLoading);

    /** Shows or hides the folder picker for these messages. */
    void showToolView(boolean isShow, List<ChatMessage> messageList);
}
