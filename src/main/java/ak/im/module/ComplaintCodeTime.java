package ak.im.module;

/**
 * When a complaint verification code was asked for, and for which request.
 */
public class ComplaintCodeTime {
    public String Req;
    private long time;
    private String code;
    private String iq;

    public ComplaintCodeTime(long time, String code, String iq) {
        this.time = time;
        this.code = code;
        this.iq = iq;
    }

    public long getTime() {
        return time;
    }
}
