package ak.im.module;

/**
 * The answer to a REST request: its code and description.
 */
public class RestfulResult {
    private int returnCode;
    private String description;

    public int getReturnCode() {
        return returnCode;
    }

    public String getDescription() {
        return description;
    }
}
