package headerView;

import java.util.List;

import ak.im.module.ChatMessage;

/**
 * Moves chat messages into a folder of the cloud vault.
 */
public interface MiYunPresenter {
    void queryMiyunClassify(ChatMessage chatMessage);

    void queryMiyunClassify(List<ChatMessage> messageList);

    void moveItemToClassify(long classifyId, ChatMessage chatMessage);

    void moveItemsToClassify(long directoryId, List<ChatMessage> messageList);

    void destory();
}
