/*
 * Carries the server's reply to a box request: a return code, a description and, in return_ob, the
 * discovered box with its server, id and box-network address.
 */
package ak.im.module;

/**
 * The server's answer to a box request.
 */
public class BoxBean {
    private int return_code;
    private String description;
    private BoxDiscoverInfo return_ob;

    public int getReturn_code() {
        return return_code;
    }

    public String getDescription() {
        return description;
    }

    public BoxDiscoverInfo getReturn_ob() {
        return return_ob;
    }

    public void setReturn_code(int return_code) {
        this.return_code = return_code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stores the value as given, even null, so callers of getReturn_ob must be ready for null.
     */
    public void setReturn_ob(BoxDiscoverInfo return_ob) {
        this.return_ob = return_ob;
    }
}
