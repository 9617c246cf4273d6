package ak.im.module;

/**
 * A channel that users can follow, with its profile.
 */
public class AKChannel extends ServiceAccount {
    public String channelID;
    public String org;
    public String orgDes;
}
