package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.im.ContextBroadcaster

/**
 * Whether the device can reach a network.
 */
object NetworkUtils {

    private fun connectivity(): ConnectivityManager? =
        ContextBroadcaster.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** True while the device has a connected network. */
    @JvmStatic
    fun isNetWorkAvailable(): Boolean {
        @Suppress("DEPRECATION")
        val info = connectivity()?.activeNetworkInfo ?: return false
        @Suppress("DEPRECATION")
        return info.isConnected
    }

    /** True while the device's active network runs over a real link: Wi-Fi, cellular or Ethernet. */
    @JvmStatic
    fun isNetWorkAvailableInPhysical(): Boolean {
        val cm = connectivity() ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return isNetWorkAvailable()
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
