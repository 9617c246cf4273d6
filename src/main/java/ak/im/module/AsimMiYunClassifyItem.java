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

    public AsimMiYunClassifyItem setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public AsimMiYunClassifyItem setParentId(long parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getName() {
        return name;
    }

    public AsimMiYunClassifyItem setName(String name) {
        this.name = name;
        return this;
    }

    public long getCount() {
        return count;
    }

    public AsimMiYunClassifyItem setCount(long count) {
        this.count = count;
        return this;
    }

    /** Folders sort by id, so the two fixed folders (0 and 1) come first. */
    @Override
    public int compareTo(AsimMiYunClassifyItem other) {
        return Long.compare(directoryId, other.directoryId);
    }
}
