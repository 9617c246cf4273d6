package api;

/**
 * The app server's answer to an HTTP request: 0 is success, otherwise the description says why.
 */
public class ApiResponse {
    private int returnCode;
    private String description;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSuccess() {
        return returnCode == 0;
    }
}
