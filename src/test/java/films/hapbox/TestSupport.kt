package films.hapbox

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import films.hapbox.stubs.CatalogStub
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs block with the catalog stand-in up and ZonaCatalog pointed at it. */
fun withCatalog(block: (CatalogStub) -> Unit) =
    CatalogStub(JSONObject(File("stubs/catalog.json").readText())).use { stub ->
        System.setProperty("hapbox.catalog", stub.url)
        try {
            block(stub)
        } finally {
            // Cleared in finally, so a failing block does not leave later tests pointed at a
            // stopped stub.
            System.clearProperty("hapbox.catalog")
        }
    }

/** Runs the main looper and its clock, letting background threads work, until condition holds. */
fun idleUntil(seconds: Int = 20, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // Runs due main-looper tasks and moves the paused clock 20 ms; the sleep below gives
        // background threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        if (condition()) return
        // The deadline is wall-clock time, not looper time.
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        Thread.sleep(20)
    }
}

/** The texts of every shown TextView (buttons included) under view, in layout order. */
fun texts(view: View): List<String> = when {
    // isShown also requires every ancestor to be visible, so hidden subtrees add nothing.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The first shown view under root whose text is exactly value. */
fun find(root: View, value: String): TextView? = when {
    !root.isShown -> null
    root is TextView -> root.takeIf { it.text.toString() == value }
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), value) }
    else -> null
}

/** Serves body at every path of a loopback HTTP server for the length of block. */
fun <T> serve(body: ByteArray, type: String, block: (String) -> T): T {
    // Port 0 lets the system pick a free port, and the server binds to loopback only.
    val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.executor = java.util.concurrent.Executors.newFixedThreadPool(2)
    server.start()
    try {
        // Every path gets the same body, so /media is only a name.
        return block("http://127.0.0.1:${server.address.port}/media")
    } finally {
        server.stop(0)
    }
}

/**
 * object {} provides a class to load resources from inside a top-level function; a missing
 * resource fails here.
 */
fun resource(name: String): ByteArray = requireNotNull(object {}.javaClass.getResourceAsStream("/$name")).readBytes()

/** Gives Robolectric's codec list and shadow codecs the decoders the sample files need. */
fun installDecoders() {
    listOf("video/avc", "audio/mp4a-latm", "audio/mpeg").forEach { mime ->
        val name = "test.decoder.$mime"
        val format = android.media.MediaFormat().apply {
            setString(android.media.MediaFormat.KEY_MIME, mime)
            if (mime.startsWith("video")) { setInteger(android.media.MediaFormat.KEY_WIDTH, 640); setInteger(android.media.MediaFormat.KEY_HEIGHT, 480) }
        }
        val capabilities = org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(false)
        // Baseline profile at level 4.2 is declared so the player's capability check accepts the
        // AVC sample.
        if (mime == "video/avc") capabilities.setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).setProfileLevels(arrayOf(android.media.MediaCodecInfo.CodecProfileLevel().apply {
            profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
            level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel42
        }))
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
            .setName(name).setIsEncoder(false).setCapabilities(capabilities.build()).build())
        // The shadow decoder copies input to output unchanged, using 64 KiB buffers.
        org.robolectric.shadows.ShadowMediaCodec.addDecoder(name, org.robolectric.shadows.ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
    }
}

/** Clicks the view showing text, or the nearest clickable view around it. */
fun tap(root: View, value: String) {
    var view: View = requireNotNull(find(root, value)) { "No \"$value\" in ${texts(root)}" }
    // With no clickable ancestor this ends in a failed cast at the top of the hierarchy.
    while (!view.isClickable) view = view.parent as View
    view.performClick()
}

/**
 * Pre-order and including hidden views, unlike texts.
 */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

inline fun <reified T : View> all(root: View): List<T> = views(root).filterIsInstance<T>()
