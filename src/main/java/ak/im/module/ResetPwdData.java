package ak.im.module;

/**
 * The server's answer to a password reset request.
 */
public class ResetPwdData {
    private int returnCode;
    private String description;

    public int getReturnCode() {
        return returnCode;
    }

    public String getDescription() {
        return description;
    }
}
