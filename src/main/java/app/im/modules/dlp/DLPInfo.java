package app.im.modules.dlp;

/**
 * Data-loss-prevention limits of a chat.
 */
public class DLPInfo {
}
