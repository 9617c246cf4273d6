package ak.smack;

/**
 * A login that failed below the protocol: des says what failed, the cause has the details.
 */
public class AKLoginException extends Exception {
    public final String des;

    public AKLoginException(String des, Throwable cause) {
        super(des, cause);
        this.des = des;
    }

    /** The details of the failure, or "" when there are none. */
    public static String getStr(AKLoginException e) {
        if (e == null || e.getCause() == null) return "";
        String msg = e.getCause().getMessage();
        return e.getCause().getClass().getSimpleName() + (msg == null ? "" : ": " + msg);
    }
}
