package ak.im.ui.activity

import ak.im.module.Server
import ak.im.sdk.manager.AppConfigManager
import android.os.Bundle
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import app.im.R

/**
 * The server debug page: shows the server in use (enterprise id, host, HTTP port, XMPP domain)
 * and makes the edited one the server in use.
 */
class NewChooseEnterpriseActivity : SwipeBackActivity() {
    private lateinit var enterpriseInput: EditText
    private lateinit var hostInput: EditText
    private lateinit var portInput: EditText
    private lateinit var domainInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_choose_enterprise_activity)
        enterpriseInput = findViewById(R.id.enterprise_id_input)
        hostInput = findViewById(R.id.server_host_input)
        portInput = findViewById(R.id.server_port_input)
        domainInput = findViewById(R.id.xmpp_domain_input)
        val server = AppConfigManager.getInstance().server
        enterpriseInput.setText(server.enterpriseId)
        hostInput.setText(server.appSrvHost)
        portInput.setText(server.appSrvPort.toString())
        domainInput.setText(server.xmppDomain)
        findViewById<TextView>(R.id.tv_title_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_save).setOnClickListener { save() }
    }

    private fun save() {
        val host = hostInput.text.toString().trim()
        val port = portInput.text.toString().trim().toIntOrNull()
        if (host.isEmpty() || port == null || port <= 0 || port > 65535) {
            getIBaseActivity().showToast(R.string.files_server_invalid)
            return
        }
        val server = Server()
        server.enterpriseId = enterpriseInput.text.toString().trim()
        server.appSrvHost = host
        server.appSrvPort = port
        server.xmppDomain = domainInput.text.toString().trim().ifEmpty { host }
        AppConfigManager.getInstance().setAndSaveServerInfo(server)
        getIBaseActivity().showToast(R.string.files_server_saved)
        finish()
    }
}
