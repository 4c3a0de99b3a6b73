package app.net

import android.content.Context
import android.net.ConnectivityManager

/**
 * Whether the device has a network; the program's start hands over the application context.
 */
object NetworkStatus {
    /**
     * Must be set before isConnected(), or the lateinit access throws.
     */
    lateinit var context: Context

    fun isConnected(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // No active network counts as not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
