package ak.im.module;

/**
 * A department of the organization and the user's duty there.
 */
public class OrgDepBean {
    private long id;
    private String duty;

    public OrgDepBean(long id, String duty) {
        this.id = id;
        this.duty = duty;
    }

    public long getId() {
        return id;
    }

    public String getDuty() {
        return duty;
    }
}
