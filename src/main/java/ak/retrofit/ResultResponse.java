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
}
