package resources;

/**
 * Told when the IPC service of another app is bound or lost.
 */
public interface IpcConnection {
    void onConnected(IpcService service);

    void onDisconnected();
}
