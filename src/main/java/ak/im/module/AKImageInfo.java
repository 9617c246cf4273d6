package ak.im.module;

/**
 * An image picked to be sent: its size and the path of its thumbnail.
 */
public class AKImageInfo {
    public int width;
    public int height;
    public String thumbnailPath;
}
