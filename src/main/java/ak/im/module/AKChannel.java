package ak.im.module;

/**
 * A channel that users can follow, with its profile.
 */
public class AKChannel {
    public String name;
    public String nick;
    public String channelID;
    public String avatarKey;
    public String description;
    public String org;
    public String orgDes;
    public boolean isDefault;
    public boolean isPublic;
    public long stickTime;
}
