package app.event

import app.im.modules.dlp.DLPInfo

/**
 * The user confirmed the DLP limits for the files to send.
 */
class DlpSettingsConfirmedEvent(val dlpInfo: DLPInfo)
