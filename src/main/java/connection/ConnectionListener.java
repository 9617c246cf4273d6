package connection;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Told of each new connection once it has logged in.
 */
public abstract class ConnectionListener {
    public abstract void newConnection(XMPPConnection connection);
}
