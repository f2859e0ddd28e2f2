package films.hapbox

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.LruCache
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads the images of registered views that are on screen, over HTTP, decoded down to the width
 * each view was registered with and kept in memory up to TvPerformanceProfile.posterCache. With
 * prefetching, prefetch() also warms the cache for views not registered yet.
 */
class DetailImages(private val activity: Activity, private val prefetching: Boolean = false) {
    private class Request(val url: String, val width: Int, val generation: Int) {
        var started = false
    }

    private val io: ExecutorService = Executors.newFixedThreadPool(2)
    private val cache = object : LruCache<String, Bitmap>(TvPerformanceProfile.posterCache(activity)) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    // Only touched on the main thread. A view keeps its latest registration only.
    private val views = WeakHashMap<ImageView, Request>()
    private val loading = mutableSetOf<String>()
    private var generation = 0
    private var paused = false
    private var closed = false

    fun register(view: ImageView, url: String, width: Int = 360) {
        val request = Request(url, width, generation)
        views[view] = request
        val cached = cache.get(url)
        view.setImageBitmap(cached)
        // A cached image or a blank url counts as started, so loadVisible never fetches for it.
        request.started = cached != null || url.isBlank()
    }

    fun loadVisible() {
        if (paused || closed) return
        val rect = Rect()
        // Only this page's unstarted registrations for views on screen are picked, and each is
        // marked started so a later pass skips it.
        views.entries.filter { (view, request) ->
            !request.started && request.generation == generation && view.isAttachedToWindow &&
                view.isShown && view.getGlobalVisibleRect(rect)
        }.forEach { (view, request) ->
            request.started = true
            // A failed fetch is not retried for this registration. It stays started until the view
            // is registered again.
            fetch(request.url, request.width)
        }
    }

    fun prefetch(urls: List<String>) {
        if (!prefetching || paused || closed) return
        // Prefetched images are decoded at the default width of 360, whatever width the views
        // later register with.
        urls.filter { it.isNotBlank() && cache.get(it) == null }.forEach { fetch(it, 360) }
    }

    // A new page: registrations of the previous one are dropped and loading resumes.
    fun begin() {
        generation++
        views.clear()
        paused = false
    }

    fun pause() {
        paused = true
    }

    fun close() {
        closed = true
        views.clear()
        io.shutdownNow()
    }

    // Every view whose latest registration asks for this url gets the image when it arrives.
    private fun fetch(url: String, width: Int) {
        // One download per url at a time. A second caller, even with another width, waits for the
        // first result, decoded at the first width.
        if (!loading.add(url)) return
        io.execute {
            // Any failure (timeout, status, size over 8 MiB, undecodable bytes) becomes null and
            // the views keep what they show.
            val bitmap = runCatching { decode(download(url, 8 * 1024 * 1024), width) }.getOrNull()
            activity.runOnUiThread {
                // Removed on every outcome, so a later request can try the url again.
                loading.remove(url)
                if (closed || activity.isDestroyed || bitmap == null) return@runOnUiThread
                cache.put(url, bitmap)
                views.forEach { (view, request) -> if (request.url == url) view.setImageBitmap(bitmap) }
            }
        }
    }

    private fun decode(bytes: ByteArray, width: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halves while half the width still covers the target, e.g. 2000 px for 360: 1000 and 500
        // qualify, 250 does not, so sample is 4.
        while (bounds.outWidth / (sample * 2) >= width) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        if (bitmap.width <= width) return bitmap
        // Keeps the aspect ratio; Long avoids overflow, e.g. 500x750 to width 360 gives 360x540,
        // and never under 1 px.
        return Bitmap.createScaledBitmap(bitmap, width, (bitmap.height.toLong() * width / bitmap.width).toInt().coerceAtLeast(1), true)
    }
}

/** The body of an HTTP(S) GET; any status but 200, or a body past limit bytes, fails. */
internal fun download(url: String, limit: Int): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 12000
    connection.readTimeout = 15000
    try {
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}: $url")
        return connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Checked before writing, so the body held never exceeds limit bytes.
                if (output.size() + read > limit) throw IOException("Больше ${limit / 1024 / 1024} МиБ: $url")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    } finally {
        // In finally so a non-200 answer or a size failure still releases the connection.
        connection.disconnect()
    }
}
