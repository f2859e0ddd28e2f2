package films.hapbox

import android.content.Intent
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Player
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = HubStore(app)

    private fun player(extras: Intent.() -> Unit) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).apply(extras)).setup()

    @Test
    fun catalogSourcesAreOrderedAndEachFailingOneGivesWayToTheNext() = withCatalog {
        val sources = ZonaCatalog().sources(Film("zona:1001", "", "", "", "", 0, remote = true))
        store.sourceFailed(sources.first { it.id == "t1001a" })
        store.selectSource("zona:1001", sources.first { it.id == "t1001c" })
        val activity = player { putExtra("film_id", "zona:1001").putExtra("film_title", "Северный ветер").putExtra("auto_source", true) }.get()
        idleUntil { find(activity.window.decorView, "Повторить") != null }
        // Remembered first; then 1080p before 720p and the SDR release before the HDR one; the
        // one that failed a moment ago last.
        assertEquals(listOf("t1001c", "t1001b", "t1001a"), activity.variants.map { it.id })
        assertTrue(activity.variants.all(store::sourceFailedRecently))
        assertEquals(null, activity.player)
    }

    @Test
    fun networkVideoPlaysAndResumesWhereItStopped() {
        installDecoders()
        serve(resource("sample.mp4"), "video/mp4") { url ->
            fun launch() = player {
                putExtra("film_id", "own").putExtra("film_title", "Sample").putExtra("source_uri", url)
                    .putExtra("resume_position", store.position("own"))
            }
            val first = launch()
            idleUntil { first.get().player?.playbackState == Player.STATE_READY }
            assertTrue(first.get().networkPlayback)
            assertTrue(first.get().player!!.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO))
            // A file the device decodes plays without the failure panel over it.
            assertTrue(texts(first.get().window.decorView).none { "Выберите" in it })
            first.get().player!!.seekTo(1200)
            idleUntil { first.get().player!!.playbackState == Player.STATE_READY && first.get().player!!.currentPosition >= 1200 }
            first.pause().stop().destroy()
            assertEquals(1200.0, store.position("own").toDouble(), 100.0)
            val second = launch()
            idleUntil { second.get().player?.playbackState == Player.STATE_READY }
            assertTrue(second.get().player!!.currentPosition >= 1100)
            second.destroy()
        }
    }

    private fun episodeSources(url: String) = JSONArray()
        .put(FilmSource("a", url, "1080p", "Дубляж", seeds = 5, episodeFiles = mapOf("S01E01" to "e1.mp4", "S01E02" to "e2.mp4")).json())
        .put(FilmSource("b", url, "720p", "Субтитры", seeds = 9).json()).toString()

    @Test
    fun anEpisodeThatEndsStartsTheNextOne() {
        installDecoders()
        serve(resource("sample.mp4"), "video/mp4") { url ->
            val controller = player {
                putExtra("film_id", "show").putExtra("film_title", "Шоу").putExtra("film_serial", true)
                    .putExtra("episode_season", 1).putExtra("episode_number", 1)
                    .putExtra("source_variants", episodeSources(url)).putExtra("source_index", 0)
            }
            val activity = controller.get()
            idleUntil { activity.player?.playbackState == Player.STATE_READY }
            activity.player!!.seekTo(activity.player!!.duration)
            idleUntil { activity.isFinishing }
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(1, next.getIntExtra("episode_season", 0))
            assertEquals(2, next.getIntExtra("episode_number", 0))
            assertTrue(next.getBooleanExtra("auto_source", false))
            assertEquals(0L, store.episodePosition("show", films.hapbox.torrent.EpisodeKey(1, 1)))
            controller.destroy()
        }
    }

    @Test
    fun aSourceChosenFromTheListPlaysAndIsRemembered() {
        installDecoders()
        serve(resource("sample.mp4"), "video/mp4") { url ->
            val controller = player {
                putExtra("film_id", "show").putExtra("film_title", "Шоу")
                    .putExtra("source_variants", episodeSources(url)).putExtra("source_index", 0)
            }
            val activity = controller.get()
            idleUntil { activity.player?.playbackState == Player.STATE_READY }
            find(activity.window.decorView, "Источники")!!.performClick()
            // More seeds first.
            val rows = texts(activity.window.decorView).filter { "сидов" in it }
            assertEquals(listOf("720p · Субтитры · сидов: 9", "1080p · Дубляж · сидов: 5  ▶"), rows)
            find(activity.window.decorView, rows[0])!!.performClick()
            idleUntil { activity.player?.playbackState == Player.STATE_READY }
            assertEquals(1, activity.sourceIndex)
            assertEquals("b", store.selectedSource("show"))
            controller.destroy()
        }
    }
}
