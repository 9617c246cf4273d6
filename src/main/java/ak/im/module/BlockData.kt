package ak.im.module

/**
 * The users the account has blocked, with the versions that tell whether the list changed.
 */
data class BlockData(
    var bigVersion: Long = 0,
    var smallVersion: Long = 0,
    var data: MutableList<String> = ArrayList()
)
