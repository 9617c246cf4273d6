package ak.im.module

import ak.application.AKApplication
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The client certificate of the private CA that mutual TLS uses, kept as a PEM or DER file in the
 * app's files folder (mtls/client.crt).
 */
object GardeRexX509PrivateCA {
    private const val CERT_PATH = "mtls/client.crt"

    /** The installed client certificate, or null when there is none or it cannot be read. */
    @JvmStatic
    fun clientCertificate(): X509Certificate? {
        val context = AKApplication.appContext ?: return null
        val file = File(context.filesDir, CERT_PATH)
        if (!file.isFile) return null
        return try {
            file.inputStream().use {
                CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
            }
        } catch (e: Exception) {
            null
        }
    }

    /** The certificate's not-before and not-after times, or null without a certificate. */
    @JvmStatic
    fun mtlsValidity(): Array<String>? {
        val cert = clientCertificate() ?: return null
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return arrayOf(format.format(cert.notBefore), format.format(cert.notAfter))
    }

    /** The certificate's subject and validity as one line, or an empty string without one. */
    @JvmStatic
    fun localCertInfo(): String {
        val cert = clientCertificate() ?: return ""
        val validity = mtlsValidity() ?: return ""
        return "${cert.subjectX500Principal.name} ${validity[0]} - ${validity[1]}"
    }
}
