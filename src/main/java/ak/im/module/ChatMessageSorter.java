package ak.im.module;

/**
 * Orders messages by their timestamp, oldest first; a missing timestamp counts as 0.
 */
public class ChatMessageSorter implements java.util.Comparator<IMMessage> {
    @Override
    public int compare(IMMessage a, IMMessage b) {
        return Long.compare(time(a), time(b));
    }

    private static long time(IMMessage m) {
        try {
            return Long.parseLong(m.getTimestamp());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
