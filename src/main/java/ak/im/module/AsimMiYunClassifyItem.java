package ak.im.module;

/**
 * A folder of the private cloud: its id, parent, name and message count.
 */
public class AsimMiYunClassifyItem implements Comparable<AsimMiYunClassifyItem> {
    private long directoryId;
    private long parentId;
    private String name;
    private long count;

    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    /** Folders sort by id, so the two fixed folders (0 and 1) come first. */
    @Override
    public int compareTo(AsimMiYunClassifyItem other) {
        return Long.compare(directoryId, other.directoryId);
    }
}
