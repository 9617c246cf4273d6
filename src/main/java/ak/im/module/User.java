package ak.im.module;

/**
 * A user of the server.
 */
public class User {
}
