package app.event

import com.asim.protobuf.Garderex

/**
 * The server answer to a translation request.
 */
class TranslateResultEvent(val res: Garderex.TranslateInfoResponse)
