package app.zalroto

/**
 * Hears the state of the account's safety card after a check.
 */
interface BindingStatusListener {
    fun bindingOnline()
    fun bindingOffline()
    fun unBindingOnline()
    fun unBindingOffline()
    /** A card was read, but it is not the bound one. */
    fun bindingOnLineDiff()
}
