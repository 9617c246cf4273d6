package app.im.modules.dlp

/**
 * A DLP send dialog that also sets the limits of the files it shows.
 */
interface DlpHelper : DlpDialog
