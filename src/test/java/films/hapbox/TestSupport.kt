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
fun <T> withCatalog(block: (CatalogStub) -> T): T =
    CatalogStub(JSONObject(File("stubs/catalog.json").readText())).use { stub ->
        System.setProperty("hapbox.catalog", stub.url)
        try {
            block(stub)
        } finally {
            System.clearProperty("hapbox.catalog")
        }
    }

/** Runs the main looper, letting background threads work, until condition holds. */
fun idleUntil(seconds: Int = 20, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        Thread.sleep(20)
    }
}

/** The texts of every shown TextView (buttons included) under view, in layout order. */
fun texts(view: View): List<String> = when {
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
