package ak.im.module;

/**
 * One account application found by the apply query: who applied, for which organisation, when
 * (milliseconds) and its state (0 waiting, 1 accepted, 2 refused).
 */
public class ApplyItem {
    private String name;
    private String group;
    private long time;
    private int status;

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public long getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }
}
