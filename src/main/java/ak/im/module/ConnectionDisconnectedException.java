package ak.im.module;

/**
 * The connection to the server was lost.
 */
public class ConnectionDisconnectedException extends RuntimeException {
}
