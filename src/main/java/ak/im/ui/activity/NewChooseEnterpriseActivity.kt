/*
 * Looks up a server key, prefilled with the current host, through discovery and switches the app
 * to the server found. On success, the callback, delivered on the main thread, sets tmpServer,
 * saves the server info and chooses the parsed enterprise. It then resets the XMPP connection so
 * the next connection uses the new server, and shows the enterprise id.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.XMPPConnectionManager
import android.os.Bundle
import android.view.Window
import app.im.R
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView

/**
 * The server chooser the feedback screen's debug command opens: looks up the address typed
 * through discovery and makes the server found the one in use.
 */
class NewChooseEnterpriseActivity : SlideBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_choose_enterprise)
        findViewById<CustomTextView>(R.id.new_choose_server_back).setOnClickListener { finish() }
        val input = findViewById<ClearEditText>(R.id.new_choose_server_input)
        input.setText(AppConfigManager.getInstance().serverHost)
        findViewById<CustomTextView>(R.id.new_choose_server_search).setOnClickListener {
            val key = input.text.toString().trim()
            // An empty or all-blank key starts no lookup.
            if (key.isNotEmpty()) lookUp(key)
        }
    }

    private fun lookUp(key: String) {
        val result = findViewById<CustomTextView>(R.id.new_choose_server_result)
        // Cleared first so an earlier result or error does not stay shown during the new lookup.
        result.text = ""
        iBaseActivity.showPGDialog(R.string.please_wait)
        AKCDiscoverManager.getInstance().getServer(key, 1, { response ->
            iBaseActivity.dismissPGDialog()
            val server = response.server
            // Success is taken as error code -1 with a server present; any other code, or a null
            // server, shows the error description instead.
            if (response.error.code != -1 || server == null) {
                result.text = response.error.description
            } else {
                // Stores the typed key on the server before it is saved and parsed.
                server.userInput = key
                EnterpriseManager.getInstance().tmpServer = server
                AppConfigManager.getInstance().setAndSaveServerInfo(server)
                EnterpriseManager.getInstance().chooseEnterprise(EnterpriseManager.getInstance().parseEnterpriseInfo(server))
                XMPPConnectionManager.getInstance().resetConnection()
                result.text = getString(R.string.new_choose_server_using, server.enterpriseId)
            }
        }, observeOnMain = true)
    }
}
