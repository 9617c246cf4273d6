/*
 * Declares the attachment manager's presenter, which has two modes, check and manage, each with
 * its own query and next-page calls, plus flags that tell single chat, group and cloud apart.
 * Deleting is split by target: single or group, cloud, and local. Selected messages are added one
 * by one as ChatMessage objects and moved as a map keyed by String.
 */
package presenter;

import com.asim.protobuf.Garderex;

import java.util.HashMap;

import ak.im.module.ChatMessage;

/**
 * Lists, sorts, selects, deletes and moves the attachments of a chat, a group or the cloud for
 * the attachment manager.
 */
public interface AttachFileManagePresenter {
    Garderex.ResultSortType getSortType();

    void changeSortType(Garderex.ResultSortType sortType);

    void addSelectedMessage(ChatMessage msg);

    void handleSelectAttachFile(int pos);

    void destroy();

    String getCurrentKeyword();

    void loadForManage(String keyword);

    void loadNextPageForCheck();

    void loadNextPageForManage();

    long getTotalCount();

    String getSessionType();

    void deleteForSingleOrGroupManage();

    void deleteForAKCloud();

    void deleteLocal();

    String getName();

    long getCurrentCount();

    /**
     * Unlike loadForManage, which takes only a keyword, this query also takes a page size.
     */
    void queryForCheck(String keyword, int pageSize);

    boolean isAKCloud();

    boolean isSingleCheck();

    boolean isSingleManage();

    boolean isGroupCheck();

    boolean isGroupManage();

    boolean isSingleOrGroupManage();

    boolean isSingleOrGroupCheck();

    boolean isSelectOtherOnlyReadMsg();

    boolean isGroupOwnerOrManager();

    void moveItemsToClassify(long moveToParentId, HashMap<String, ChatMessage> selectedMessages);

    void executeDefaultLoad(String keyword);

    void cancelQuery();
}
