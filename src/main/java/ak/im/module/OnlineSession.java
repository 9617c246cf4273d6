package ak.im.module;

/**
 * A device where the account is logged in.
 */
public class OnlineSession {
    private String sessionid;
    private String resource;
    private String devicename;
    private String appversion;
    private String ip;
    private String lastlogintime;

    public String getSessionid() {
        return sessionid;
    }

    public String getResource() {
        return resource;
    }

    public String getDevicename() {
        return devicename;
    }

    public String getAppversion() {
        return appversion;
    }

    public String getIp() {
        return ip;
    }

    public String getLastlogintime() {
        return lastlogintime;
    }
}
