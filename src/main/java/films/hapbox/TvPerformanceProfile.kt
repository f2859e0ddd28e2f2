/*
 * Helpers that size memory and disk use from device capability and user settings. lowMemory
 * classifies the device, and the player buffer and poster cache sizes derive from it. The disk
 * cache limit and the TCP-only flag live in the "hub" preferences and are cycled or toggled there.
 * startMaintenance runs a one-time background cache cleanup.
 */
package films.hapbox

import android.app.ActivityManager
import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

object TvPerformanceProfile {
    private const val MB = 1024 * 1024
    private val cleanupStarted = AtomicBoolean()

    fun startMaintenance(context: Context) {
        // compareAndSet lets only the first call per process start cleanup, even when calls are
        // concurrent.
        if (!cleanupStarted.compareAndSet(false, true)) return
        val app = context.applicationContext
        Thread({
            runCatching {
                removeLegacyHttpCache(app)
                // Inside runCatching, an exception from the legacy cache removal skips this step
                // and is silently dropped.
                NativeTorrentSession.cleanStale(File(app.cacheDir, "torrent-sessions"))
            }
        }, "hapbox-cache-cleanup").apply { isDaemon = true }.start()
    }

    fun lowMemory(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        // Any one condition is enough: a 4 GB device whose memoryClass is 192 still counts as low.
        return manager.isLowRamDevice || manager.memoryClass <= 192 || info.totalMem <= 3_072L * MB
    }

    fun playerBuffer(context: Context): Int = if (lowMemory(context)) 48 * MB else 64 * MB
    fun posterCache(context: Context): Int = if (lowMemory(context)) 48 * MB else 64 * MB

    fun requestedDisk(context: Context): Long {
        val setting = context.getSharedPreferences("hub", Context.MODE_PRIVATE).getInt("cache_mb", 0)
        // 0 means auto, which is 3,000,000,000 bytes, counted in decimal megabytes.
        if (setting == 0) return 3_000L * 1_000_000L
        // An out-of-range value is clamped: 100 gives 500 MB and 5000 gives 3000 MB.
        return setting.toLong().coerceIn(500L, 3_000L) * 1_000_000L
    }

    fun diskLabel(context: Context): String {
        val setting = context.getSharedPreferences("hub", Context.MODE_PRIVATE).getInt("cache_mb", 0)
        return if (setting == 0) "Авто · до 3 ГБ по свободному месту" else "до ${setting / 1_000.0} ГБ"
    }

    fun nextDisk(context: Context) {
        val prefs = context.getSharedPreferences("hub", Context.MODE_PRIVATE)
        val choices = listOf(0, 500, 1_000, 2_000, 3_000)
        // A stored value not in the list gives indexOf -1, and adding 1 gives 0, so it resets to
        // auto. 3000 wraps back to 0 as well.
        val next = choices[(choices.indexOf(prefs.getInt("cache_mb", 0)) + 1) % choices.size]
        prefs.edit().putInt("cache_mb", next).apply()
    }

    fun tcpOnly(context: Context): Boolean =
        context.getSharedPreferences("hub", Context.MODE_PRIVATE).getBoolean("tcp_only", false)

    fun toggleTransport(context: Context) {
        context.getSharedPreferences("hub", Context.MODE_PRIVATE)
            .edit().putBoolean("tcp_only", !tcpOnly(context)).apply()
    }

    @Throws(IOException::class)
    fun removeLegacyHttpCache(context: Context) {
        val cacheDir = context.cacheDir.canonicalFile
        val legacyPlayerCache = File(cacheDir, "network-media").canonicalFile
        // Comparing canonical paths deletes only a direct child of the cache directory, so a
        // symlink resolving elsewhere fails the check.
        if (legacyPlayerCache.parentFile == cacheDir && legacyPlayerCache.isDirectory) {
            legacyPlayerCache.deleteRecursively()
        }
    }
}
