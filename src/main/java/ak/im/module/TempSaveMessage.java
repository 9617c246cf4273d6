package ak.im.module;

import java.util.HashMap;
import java.util.List;

/**
 * The drafts of the chats kept while the app runs: the text, burn mode and mentioned users by chat.
 */
public class TempSaveMessage {
    private static final TempSaveMessage INSTANCE = new TempSaveMessage();

    private final HashMap<String, CharSequence> tempSaveMapList = new HashMap<>();
    private final HashMap<String, String> tempSaveForBurnList = new HashMap<>();
    private final HashMap<String, List<User>> tempSaveForAtMessageUserList = new HashMap<>();

    public static TempSaveMessage getInstance() {
        return INSTANCE;
    }

    public HashMap<String, CharSequence> getTempSaveMapList() {
        return tempSaveMapList;
    }

    public HashMap<String, String> getTempSaveForBurnList() {
        return tempSaveForBurnList;
    }

    public HashMap<String, List<User>> getTempSaveForAtMessageUserList() {
        return tempSaveForAtMessageUserList;
    }

    /** Keeps the draft of a chat; the mentioned users are kept only for a group chat. */
    public void saveMessage(String with, CharSequence text, String burnMode, List<User> atUsers, boolean isGroup) {
        tempSaveMapList.put(with, text);
        tempSaveForBurnList.put(with, burnMode);
        if (isGroup && atUsers != null) {
            tempSaveForAtMessageUserList.put(with, atUsers);
        }
    }

    /** Forgets the draft of a chat. */
    public void removeList(String with) {
        tempSaveMapList.remove(with);
        tempSaveForBurnList.remove(with);
        tempSaveForAtMessageUserList.remove(with);
    }
}
