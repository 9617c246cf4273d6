package ak.im.module;

import app.util.TimeRangeFormatter;

/**
 * The night lock: its type, time range and time zone.
 */
public class NightLockData {
    private int type;
    private String time = "";
    /** Milliseconds from GMT, as TimeRangeFormatter reads it: this device's where none is given. */
    private String tz = TimeRangeFormatter.INSTANCE.getTimeZoneOffset();

    public int getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    public String getTz() {
        return tz;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }
}
