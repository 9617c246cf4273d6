/*
 * Describes one entry of a folder preview: its name, sender, type, size, time, path and whether it
 * is a folder. It also carries a select flag that the preview can set. All values are stored as
 * given, and type has a getter but no setter.
 */
package ak.im.module;

/**
 * A file or folder shown in a folder preview.
 */
public class FolderPreviewItem {
    private String fileName;
    private String from;
    private String type;
    private long size;
    private long timestamp;
    private boolean folder;
    /**
     * Selection state kept apart from the entry's data; setSelect changes only this flag.
     */
    private boolean select;
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public String getFrom() {
        return from;
    }

    public String getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
