package app.event

import app.im.modules.dlp.DLPInfo

/**
 * Wraps a DLPInfo; as a plain class it is compared by instance.
 */
class DlpInfoHolder(val dlpInfo: DLPInfo)
