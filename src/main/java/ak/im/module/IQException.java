package ak.im.module;

/**
 * An IQ request to the server failed; status_code tells why.
 */
public class IQException extends RuntimeException {
    public static final int OFFLINE = 404;
    public static final int TIMEOUT = 408;
    public static final int SERVER_INTERNAL_ERR = 500;

    public int status_code;

    public IQException(int status_code) {
        this.status_code = status_code;
    }
}
