package presenter;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import app.event.CipherDeleteEvent;
import event.SessionRemoteDestroyEvent;

import java.util.List;

/**
 * What a chat screen asks of its presenter: the messages of the chat (kept in a pool keyed by
 * unique id and shown as rows in time order), sending them, and keeping the list current.
 */
public interface ChatPresenter {
    /** Reloads the messages from the database; with reset the pool is rebuilt first. */
    void loadMessageFromDatabase(boolean reset, boolean scrollToBottom);

    void loadMessageFromDatabase(boolean reset);

    /** Loads an older page of records above the first row. */
    void pushUpChatRecord();

    /** Shows the rows of every message in the pool. */
    void displayAllMessageInPool();

    void jumpToMessageListBottom();

    void addMessageIntoMessagePool(ChatMessage message);

    ChatMessage getOneMessageByUid(String uniqueId);

    void removeMessage(ChatMessage message);

    /** Replaces the row of a message that is listed already. */
    void justReplaceThisMsg(ChatMessage message);

    void refreshMessageReadStatus(ChatMessage message);

    /** False (and with showToast a hint) when the attachment of the message is not here. */
    boolean beforeOpCheckMessageAttach(ChatMessage message, boolean showToast);

    void handleSyncAllFinishEvent();

    /** A message arrived, changed or went; a null message reloads the whole list. */
    void handleRefreshEvent(CipherDeleteEvent event);

    void handleSessionRemoteDestroy(SessionRemoteDestroyEvent event);

    /** Sends a new message that the screen built. */
    void sendMessage(ChatMessage message);

    void resendMessage(ChatMessage message);

    /** The rows of the list, time dividers included. */
    List<ChatMessageItem> getChatItems();
}
