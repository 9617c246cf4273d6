package app.im.modules.dlp;

/**
 * Whether the data-loss-prevention screens edit the limits of files being sent or only show them.
 */
public enum DLPModeEnum {
    CONFIG_MODE,
    VIEW_MODE
}
