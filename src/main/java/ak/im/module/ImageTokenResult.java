package ak.im.module;

/**
 * The server's answer to a request for an image upload token.
 */
public class ImageTokenResult {
    private int return_code;

    public int getReturn_code() {
        return return_code;
    }
}
