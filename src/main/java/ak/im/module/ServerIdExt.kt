package ak.im.module

/** Whether this search key is a server id rather than a host name or address. */
fun String.isID(): Boolean = isID(this)
