package ak.im.module

import java.util.Locale

/** Whether the bit flag is set in the policy. */
fun hasFlag(policy: Int, flag: Int): Boolean = (policy and flag) == flag

/** The policy with the bit flag set. */
fun addFlag(policy: Int, flag: Int): Int = policy or flag

/** The policy with the bit flag cleared. */
fun removeFlag(policy: Int, flag: Int): Int = policy and flag.inv()

/** The search key as discovery stores it: trimmed and lower-case. */
fun toServerID(searchKey: String): String = searchKey.trim().lowercase(Locale.ROOT)

/** Whether the search key is a server id rather than a host name or address (ids carry no dot). */
fun isID(searchKey: String): Boolean = searchKey.isNotBlank() && !searchKey.contains(".")
