package event

import com.asim.protobuf.Garderex

/**
 * The server result of a failed send.
 */
class SendResult(val result: Garderex.OpBaseResult)
