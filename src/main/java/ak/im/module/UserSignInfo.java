package ak.im.module;

/**
 * A user's place in the group sign-in ranking.
 */
public class UserSignInfo {
    private String username;
    private int days;
    private long lastTime;
    private int position;
    private UserMucSignInInfo userMucSignInInfo;

    /** A member's sign-in counts in a group. */
    public static class UserMucSignInInfo {
        private final String username;
        private final int allSigninCount;
        private final int continuousSigninCount;

        public UserMucSignInInfo(String username, int allSigninCount, int continuousSigninCount) {
            this.username = username;
            this.allSigninCount = allSigninCount;
            this.continuousSigninCount = continuousSigninCount;
        }

        public String getUsername() {
            return username;
        }

        /** Days signed in, in all. */
        public int getAllSigninCount() {
            return allSigninCount;
        }

        /** Days signed in one after another, up to the last sign-in. */
        public int getContinuousSigninCount() {
            return continuousSigninCount;
        }
    }

    public UserMucSignInInfo getUserMucSignInInfo() {
        return userMucSignInInfo;
    }

    public void setUserMucSignInInfo(UserMucSignInInfo userMucSignInInfo) {
        this.userMucSignInInfo = userMucSignInInfo;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
