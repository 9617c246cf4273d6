/*
 * A plain mutable record of six Strings for one logged-in device, each with a getter and a setter.
 * Nothing is parsed, so the IP and last login time stay as the text given.
 */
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
    /**
     * Kept as a String; this class neither parses it nor orders sessions by it.
     */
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

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public void setLastlogintime(String lastlogintime) {
        this.lastlogintime = lastlogintime;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
