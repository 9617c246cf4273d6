package ak.im.uitls

import ak.im.sdk.manager.AppConfigManager

/**
 * Settings the app is built with.
 */
object AKCAppConfiguration {
    /** How many images one message may carry: the server's setting, 9 when it has none. */
    @JvmStatic
    fun imgMsgMultiLimit(): Int =
        AppConfigManager.getInstance().getServerSetting("img_msg_multi_limit")?.trim()?.toIntOrNull() ?: 9

    /** Whether offline-message ("bottle") lines go to the log file. */
    @JvmStatic
    var logBn = false

    @JvmStatic
    fun CanLogBn(): Boolean = logBn

    /** The guide to how personal information is protected. */
    @JvmStatic
    fun informationOne(): String = AppConfigManager.getInstance().webPage("information_protection.html")

    /** The list of personal information shared with others. */
    @JvmStatic
    fun informationTwo(): String = AppConfigManager.getInstance().webPage("information_sharing.html")

    /** Key (Base64) of the AES-GCM encryption of the values in report links; set per build. */
    @JvmStatic
    var reportGcmKey = ""

    /** Nonce (Base64) of the AES-GCM encryption of the values in report links; set per build. */
    @JvmStatic
    var reportGcmNonce = ""

    @JvmStatic
    fun ReportGCMKey(): String = reportGcmKey

    @JvmStatic
    fun ReportGCMNonce(): String = reportGcmNonce

    /** Whether the unconfirmed top messages come from the top message provider, not the chat. */
    @JvmStatic
    fun newTopMessageProvider(): Boolean = true
    /** The shortest account id a user may choose. */
    @JvmStatic
    fun akeyidMin(): Int = 6

    /** The longest account id a user may choose. */
    @JvmStatic
    fun akeyidMax(): Int = 20

    /** Whether the server (by its enterprise id) lets its users log in by their phone number at one tap. */
    @JvmStatic
    fun canLoginByOneKey(enterpriseId: String?): Boolean =
        !enterpriseId.isNullOrEmpty() && AppConfigManager.getInstance().getServerSetting("one_key_login") == "true"

    /** How long, in milliseconds, the one-tap login waits for its token. */
    @JvmStatic
    fun oneKeyApiOutTime(): Int = 5000

    private val EMAIL_REGEX = java.util.regex.Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    /** The form of an e-mail address that signing up accepts. */
    @JvmStatic
    fun registEmailRegEx(): java.util.regex.Pattern = EMAIL_REGEX
    /** Whether the settings show which server access the app uses: in debug builds only. */
    @JvmStatic
    fun canShowAccessInfo(): Boolean = ak.application.AKApplication.isAppDebug()

    /** Whether the account settings offer blocking users and the app lock. */
    fun supportAccountBlock(): Boolean = true

    /** What the about screen offers: upgrades, the desktop download and the hotline. */
    @JvmField
    val appConfiguration = AboutConfiguration()

    /** What the about screen offers, from the server's settings. */
    class AboutConfiguration {
        /** Whether the app upgrades itself from the server (not through a store). */
        fun canInAppUpgrade(): Boolean = true

        /** The page to download the desktop client from. */
        fun downloadDesktopPage(): String = AppConfigManager.getInstance().webPage("download_desktop.html")

        /** The support hotline the server publishes; empty when it publishes none. */
        fun hotline(): String = AppConfigManager.getInstance().getServerSetting("hotline") ?: ""
    }
    /** This configuration, under the names older callers use. */
    @JvmField
    val config: AKCAppConfiguration = this

    @JvmField
    val instance: AKCAppConfiguration = this

    /** Enterprises (by id) whose build hides the features a store review must not see. */
    @JvmStatic
    val putAwayEnterprises: MutableSet<String> = HashSet()

    /** Whether the features a store review must not see are hidden for the enterprise. */
    @JvmStatic
    fun hideForPutAway(enterpriseId: String?): Boolean =
        enterpriseId != null && putAwayEnterprises.contains(enterpriseId)

    /** Whether forwarding that was cut off is offered again when the main screen comes back. */
    @JvmStatic
    fun forwardResume(): Boolean = true

    /** How long after installation the app may ask for a rating, in ms; negative never asks. */
    @JvmStatic
    fun toAutoRateTime(): Long = 7L * 24 * 60 * 60 * 1000

    /** Whether the contacts page asks for the contacts' last-seen times each time it shows. */
    @JvmStatic
    fun contacts_status_refresh(): Boolean = true
    /** Groups up to this many members keep read receipts. */
    @JvmStatic
    fun supportGroupReceiptMaxSize(): Int = 500

    /** Whether this build has group voice calls. */
    @JvmStatic
    fun canGroupMuc(): Boolean = true

    /** Milliseconds to wait before each message of a forward goes out; 0 sends at once. */
    @JvmStatic
    fun forwardInterval(): Long = 0L

    /** Whether each encrypted group message is decrypted back and compared before it is sent; off in this build. */
    @JvmStatic
    fun MesssageEncryptCheck(): Boolean = false
    /** Whether the nickname holds one of the server's forbidden words. */
    @JvmStatic
    fun isNickBan(nickname: String?): Boolean = AppConfigManager.getInstance().checkSensitive(nickname)

    /** Whether the app may leave the server while in the background (syncing waits until it is back). */
    @JvmStatic
    var leaveInBackground = false

    @JvmStatic
    fun canLeave(): Boolean = leaveInBackground

    /** When (millis) the app last went to the background; 0 before it ever did. */
    @JvmStatic
    var lastLeaveAt = 0L

    /** When the app last went to the background (see [lastLeaveAt]). */
    @JvmStatic
    fun leaveTime(): Long = lastLeaveAt

    /** How long (millis) after the last call message the call's foreground service is kept. */
    @JvmStatic
    fun stopFrontTaskTime(): Long = 2 * 60 * 1000L

    /** Whether test information (such as the keys of uploaded files) is shown; only in debug builds. */
    @JvmStatic
    fun canShowTest(): Boolean = ak.application.AKApplication.isAppDebug()

    /** The longest text, in characters, that may be sent for translation: the server's setting, 500 when it has none. */
    fun getTranslateContentLengthLimit(): Int =
        AppConfigManager.getInstance().getServerSetting("translate_content_length_limit")?.trim()?.toIntOrNull() ?: 500

    /** Whether discovery nodes run by the backup (cloudflare) vendor are tried first. */
    @JvmStatic
    var discoverNodeCfFirst = false

    @JvmStatic
    fun discovernode_cf_first(): Boolean = discoverNodeCfFirst

    /** Whether the list of discovery nodes is updated from the file centre (oss_center_host). */
    @JvmStatic
    var updateNodesOssApiEnable = true

    @JvmStatic
    fun update_nodes_ossapi_enable(): Boolean = updateNodesOssApiEnable

    /** When (millis) the client certificate for mutual TLS expires; 0 when the app has none. */
    @JvmStatic
    var mtlsNotAfter = 0L

    /** Whether mutual TLS can be used: no client certificate, or one that has not expired. */
    @JvmStatic
    fun mTLSIsValid(): Boolean = !mtlsIsExpires()

    /** Whether the client certificate for mutual TLS has expired. */
    @JvmStatic
    fun mtlsIsExpires(): Boolean = mtlsNotAfter > 0 && System.currentTimeMillis() >= mtlsNotAfter

    /** Where the servers' discovery files are published: under the app server in the settings. */
    @JvmStatic
    fun server_config_path_aliyun_perfix(): String = AppConfigManager.getInstance().webPage("discovery/servers")

    /** The second place the servers' discovery files are published, tried when the first fails. */
    @JvmStatic
    fun server_config_path_cf_perfix(): String = AppConfigManager.getInstance().webPage("discovery/servers_backup")

    /** The folder of this build's discovery files under those places. */
    @JvmStatic
    var serverSaltId = "default"

    @JvmStatic
    fun server_saltid(): String = serverSaltId

    /** The published list of discovery nodes. */
    @JvmStatic
    fun ossFile(): String = AppConfigManager.getInstance().webPage("discovery/nodes.json")

    /** The second place the list of discovery nodes is published. */
    @JvmStatic
    fun nodes_cf_config(): String = AppConfigManager.getInstance().webPage("discovery/nodes_backup.json")

    /** This build's shares (Base64) of the keys that encrypt the discovery files, by key id. */
    @JvmStatic
    val secretShares: MutableMap<String, String> = HashMap()

    /**
     * Decrypts a discovery file (Base64 AES-GCM data with Base64 iv): its key is this build's
     * share of key kid combined (XOR) with the share the file carries. Null when the key is
     * unknown or the data does not decrypt.
     */
    @JvmStatic
    fun decrypBySecretShares(kid: String, share: String, iv: String, data: String): ByteArray? {
        return try {
            val mine = java.util.Base64.getDecoder().decode(secretShares[kid] ?: return null)
            val theirs = java.util.Base64.getDecoder().decode(share)
            if (mine.size != theirs.size) return null
            val key = ByteArray(mine.size) { (mine[it].toInt() xor theirs[it].toInt()).toByte() }
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, java.util.Base64.getDecoder().decode(iv)))
            cipher.doFinal(java.util.Base64.getDecoder().decode(data))
        } catch (e: Exception) {
            ak.im.utils.Log.w("AKCAppConfiguration", "discovery file does not decrypt: ${e.message}")
            null
        }
    }

    /** The longest name a session folder may have, in characters. */
    @JvmStatic
    fun session_folder_max_namelength(): Int = 10

    /** Whether the test configuration is in use (turned on from the feedback page). */
    @JvmStatic
    var configDebug = false

    /**
     * Reads the configuration switches kept on the device again: the test configuration, which
     * also writes offline-message lines to the log.
     */
    @JvmStatic
    fun initConfig() {
        configDebug = ak.db.KvStore.KV().getBoolean("configdebug", false)
        logBn = configDebug
    }
}
