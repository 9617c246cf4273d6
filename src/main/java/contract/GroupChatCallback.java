package contract;

import ak.im.module.ChatMessage;

/**
 * What a group chat screen does beyond a single chat: the @-mention hint, the group's speaking
 * ban and the special-attention marks.
 */
public interface GroupChatCallback {
    void clearAtMessageHint();

    void generateAtTextView(ChatMessage message);

    void refreshServerBan();

    void updateUIAttentionAfterModifiedIt(int position);
}
