package event

import com.asim.protobuf.Garderex

/**
 * A server result whose description is shown as a toast.
 */
class ToastEvent(@JvmField val error: Garderex.OpBaseResult)
