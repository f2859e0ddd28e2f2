/*
 * Launches the app as a user would, under Robolectric with native graphics: withCatalog brings the
 * catalog up first, the activity is built through its full lifecycle, and the texts are printed
 * and the window drawn only after the main looper has been idled until the home rows show.
 */
package films.hapbox

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, as the README runs it: launches the manifest's launcher activity against the catalog
 * stand-in, waits for the home screen, prints its texts and saves target/hub.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Start {
    @Test
    fun start() = withCatalog {
        val app = RuntimeEnvironment.getApplication()
        // The intent is resolved from the manifest's launcher entry, and the !! fails the test if
        // the package declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val root = activity.window.decorView
        idleUntil { texts(root).let { "Популярное кино" in it && "Популярные сериалы" in it } }
        println("Started ${type.simpleName}; on screen:")
        texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        // The bitmap is sized from the decor view after layout, which follows the landscape screen
        // set by the Config qualifiers.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/hub.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window saved to target/hub.png")
    }
}
