package ak.im.module;

import java.io.File;

/**
 * A photo picked to be sent: its file, name, size, whether it is picked and sent as original.
 */
public class PhotoModel {
    public File mFile;
    private String originalPath;
    private boolean checked;
    private String imageName;
    private long imageSize;
    private boolean source;

    public String getOriginalPath() {
        return originalPath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public long getImageSize() {
        return imageSize;
    }

    public void setImageSize(long imageSize) {
        this.imageSize = imageSize;
    }

    /** True when the original file is sent rather than a smaller copy. */
    public boolean isSource() {
        return source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }

    public PhotoModel(String path, boolean checked) {
        this.originalPath = path;
        this.mFile = new File(path);
        this.checked = checked;
    }
}
