package connectivity

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Holds the system's ConnectivityManager. */
class Connectivity(@JvmField val connectivityManager: ConnectivityManager)

/**
 * Names the transports a network uses.
 */
object NetworkTypes {
    /**
     * Insertion order fixes the order of the names. Wi-Fi together with VPN gives ["wifi", "vpn"].
     */
    private val NAMES = linkedMapOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "vpn",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
    )

    /** The names of the transports [capabilities] has; "none" when it has none, or is null. */
    @JvmStatic
    fun fromCapabilities(capabilities: NetworkCapabilities?): List<String> =
        NAMES.filterKeys { capabilities?.hasTransport(it) == true }.values.toList().ifEmpty { listOf("none") }
}
