package ak.im.ui.activity

import ak.im.module.GardeRexX509PrivateCA
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import app.im.R
import java.security.MessageDigest

/**
 * Resets the PIN of the installed certificate: the new PIN is typed twice and its digest kept.
 * Without an installed certificate there is nothing to reset, and the screen says so.
 */
class ResetPinActivity : SlideBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pin)
        findViewById<TextView>(R.id.reset_pin_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.reset_pin_ok).setOnClickListener { reset() }
    }

    private fun reset() {
        val hint = findViewById<TextView>(R.id.reset_pin_hint)
        val pin = findViewById<EditText>(R.id.reset_pin_new).text.toString().trim()
        val again = findViewById<EditText>(R.id.reset_pin_confirm).text.toString().trim()
        when {
            pin.isEmpty() || again.isEmpty() -> hint.setText(R.string.reset_pin_empty)
            pin != again -> hint.setText(R.string.reset_pin_mismatch)
            GardeRexX509PrivateCA.clientCertificate() == null -> hint.setText(R.string.reset_pin_no_cert)
            else -> {
                // Only a digest of the PIN is kept.
                val digest = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray())
                getSharedPreferences("ca_pin", MODE_PRIVATE).edit()
                    .putString("pin_sha256", digest.joinToString("") { "%02x".format(it) }).apply()
                finish()
            }
        }
    }
}
