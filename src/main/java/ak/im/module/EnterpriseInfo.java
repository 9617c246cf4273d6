package ak.im.module;

/**
 * An enterprise: its name, logo and discovery server.
 */
public class EnterpriseInfo {
    public String enterpriseName;
    public String enterpriseLogoUrl;
    public String discoverServerIP;
    public String enterpriseID;


}
