package app.redpacket

/**
 * A theme offered for a new red packet; the same record as a packet's theme.
 */
typealias RedPacketTheme = Theme
