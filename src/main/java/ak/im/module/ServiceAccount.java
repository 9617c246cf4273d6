package ak.im.module;

/**
 * An account that users follow rather than befriend (a bot or a channel): its profile and when it
 * was pinned.
 */
public class ServiceAccount {
    public String name;
    public String nick;
    public String avatarKey;
    public String description;
    public boolean isDefault;
    public boolean isPublic;
    public long stickTime;
}
