/*
 * Copies a user's name, last-seen time and online flag out of a Garderex.UserLastSeenInfo message
 * into a read-only value; the no-arg constructor leaves them null, 0 and false.
 */
package ak.im.module;

import com.asim.protobuf.Garderex;

/**
 * When a user was last seen online.
 */
public class UserLastSeenData {
    private String username;
    private long lastSeenTime;
    private boolean online;

    public UserLastSeenData() {
    }

    public UserLastSeenData(Garderex.UserLastSeenInfo info) {
        this.username = info.getUsername();
        this.lastSeenTime = info.getLastSeenTime();
        this.online = info.getOnline();
    }

    public String getUsername() {
        return username;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public boolean isOnline() {
        return online;
    }
}
