package ak.retrofit;

/**
 * The discovery center's answer: an HTTP-like code (200 is success) and a message.
 */
public class ResultResponse {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The discovery nodes the centre lists. */
    private java.util.List<ak.im.module.AKCDiscoverNode> data = new java.util.ArrayList<>();

    public java.util.List<ak.im.module.AKCDiscoverNode> getData() {
        return data;
    }
}
