package handler;

/**
 * Takes what a document approval's attachment list hands back, as a key and a value (for
 * example "do-signature" with the local path of the file to sign).
 */
public interface DocApprovalHandler {
    void handleKV(String key, String value);
}
