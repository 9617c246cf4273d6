package ak.im.module;

/**
 * When a user was last seen online.
 */
public class UserLastSeenData {
}
