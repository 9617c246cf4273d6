package ak.im.module;

/**
 * The night lock: its type, time range and time zone.
 */
public class NightLockData {
    private int type;
    private String time;
    private String tz;

    public int getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    public String getTz() {
        return tz;
    }
}
