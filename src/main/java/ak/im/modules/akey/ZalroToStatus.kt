package ak.im.modules.akey

/**
 * Whether the account has a safety card bound, and whether the card could be checked (online).
 */
enum class ZalroToStatus {
    BINDING_ONLINE,
    BINDING_OFFLINE,
    UNBINDING_ONLINE,
    UNBINDING_OFFLINE,
    /** A card was checked, but it is not the bound one. */
    BINDING_ONLINE_DIFF
}
