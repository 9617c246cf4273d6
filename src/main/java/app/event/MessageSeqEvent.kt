package app.event

/**
 * The message msgId got the sequence number seq.
 */
class MessageSeqEvent(val msgId: String?, val seq: Long)
