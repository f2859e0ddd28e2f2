/*
 * Watches the default network's link properties and asks the current torrent session to handle a
 * network change only when the link really differs from the previous report. Framework callbacks
 * build a text fingerprint and post it to the main looper, where it is compared with the stored
 * one. A change schedules one recover runnable 750 ms later, replacing any pending one. That
 * runnable hands the session call to a single worker thread. close() sets the shared closed flag,
 * drops pending main-thread work, unregisters the callback and stops the worker, and each posted
 * step checks that flag first.
 */
package films.hapbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.Inet6Address
import java.util.concurrent.Executors

/**
 * Сообщает ядру о смене сети только при реальном изменении параметров линка и только после debounce.
 * Не добавляет постоянный polling/keep-alive в torrent path.
 */
internal class TorrentNetworkMonitor(
    context: Context,
    private val session: () -> NativeTorrentSession?,
) {
    private val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Volatile because the worker thread reads it while close() writes it; fingerprint, by
     * contrast, is only touched inside main-looper posts.
     */
    @Volatile private var closed = false
    /**
     * Null until the first report, so the first link report only records a baseline and never
     * triggers recovery.
     */
    private var fingerprint: String? = null
    private var registered = false

    /**
     * The flag is checked again on the worker, because close() can run between this post and the
     * worker task.
     */
    private val recover = Runnable {
        if (closed) return@Runnable
        worker.execute {
            if (!closed) {
                session()?.networkChanged()
            }
        }
    }

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
            // Lists are sorted so a mere reordering by the framework gives the same string, while
            // the network handle makes a switch to another network count as a change.
            val next = listOf(
                network.networkHandle,
                properties.interfaceName,
                properties.linkAddresses.sortedBy { it.toString() },
                properties.dnsServers.map { it.hostAddress }.sortedBy { it },
                properties.routes.sortedBy { it.toString() },
            ).joinToString(":")

            main.post {
                if (closed) return@post
                // Example: report A arrives with a null fingerprint, so changed is false; a later
                // report B gives true.
                val changed = fingerprint != null && fingerprint != next
                fingerprint = next
                val ipv6 = properties.linkAddresses.any {
                    it.address is Inet6Address
                }
                Log.i(
                    "HapBoxNetwork",
                    "android_link ready interface=${properties.interfaceName} dnsServers=${properties.dnsServers.size} ipv6=$ipv6 changed=$changed",
                )
                if (changed) {
                    // Removing first keeps one pending recover: three changes 200 ms apart fire
                    // once, 750 ms after the last.
                    main.removeCallbacks(recover)
                    main.postDelayed(recover, 750L)
                }
            }
        }

        override fun onLost(network: Network) {
            main.post {
                if (closed) return@post
                Log.i("HapBoxNetwork", "android_network_lost")
            }
        }
    }

    init {
        runCatching {
            cm.registerDefaultNetworkCallback(callback)
            registered = true
        }.onFailure {
            Log.w("HapBoxNetwork", "network_monitor_unavailable ${it.javaClass.simpleName}")
        }
    }

    fun close() {
        closed = true
        main.removeCallbacksAndMessages(null)
        if (registered) runCatching { cm.unregisterNetworkCallback(callback) }
        worker.shutdownNow()
    }
}
