package ak.im.module;

/**
 * A user's place in the group sign-in ranking.
 */
public class UserSignInfo {
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
