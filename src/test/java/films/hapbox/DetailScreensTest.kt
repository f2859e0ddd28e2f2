package films.hapbox

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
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
class DetailScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val film = Film("zona:1001", "Северный ветер", "", "", "", 0, year = 2026, remote = true)

    @Test
    fun aCardShowsItsRecordPeopleAndRelationsAndPlays() = withCatalog {
        val activity = Robolectric.buildActivity(MovieDetailsActivity::class.java, MovieDetailsActivity.intent(app, film)).setup().get()
        val root = activity.window.decorView
        idleUntil { "Рекомендуем посмотреть" in texts(root) }
        val shown = texts(root)
        assertTrue(shown.containsAll(listOf("2026 · США · драма, фантастика · 1 ч 25 мин · 0+", "5.4  Zona", "5.2  КиноПоиск", "4.9  IMDb")))
        assertEquals("Елена Соколова", shown[shown.indexOf("Режиссёр") + 1])
        assertTrue(shown.containsAll(listOf("Актёры", "Иван Петров", "Версии", "Сиквелы и приквелы", "Тихий берег", "Последний рубеж", "Красный маяк", "Далёкий город")))
        tap(root, "В избранное")
        assertTrue(HubStore(app).favorite("zona:1001"))
        assertTrue("В избранном" in texts(root))
        tap(root, "Начать просмотр")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("zona:1001", started.getStringExtra("film_id"))
        assertTrue(started.getBooleanExtra("auto_source", false))
    }

    @Test
    fun aCardThatFailsToLoadOffersARetry() {
        val controller = Robolectric.buildActivity(MovieDetailsActivity::class.java, MovieDetailsActivity.intent(app, film)).setup()
        idleUntil { find(controller.get().window.decorView, "Повторить") != null }
        withCatalog {
            tap(controller.get().window.decorView, "Повторить")
            idleUntil { "О фильме" in texts(controller.get().window.decorView) }
        }
    }

    @Test
    fun anActorsFilmographyPagesAndOpensAFilm() = withCatalog {
        val intent = Intent(app, FilmographyActivity::class.java).putExtra("person_id", 101L).putExtra("person_name", "Иван Петров")
        val activity = Robolectric.buildActivity(FilmographyActivity::class.java, intent).setup().get()
        val grid = all<GridView>(activity.window.decorView).single()
        idleUntil { grid.adapter.count == 30 }
        grid.setSelection(29)
        idleUntil { grid.adapter.count == 36 }
        grid.performItemClick(grid, 3, 3)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals((grid.adapter.getItem(3) as Film).id, started.getStringExtra("id"))
    }

    @Test
    fun aFilmographyPageThatFailsLaterOffersARetry() {
        val intent = Intent(app, FilmographyActivity::class.java).putExtra("person_id", 101L)
        lateinit var root: android.view.View
        withCatalog {
            root = Robolectric.buildActivity(FilmographyActivity::class.java, intent).setup().get().window.decorView
            idleUntil { all<GridView>(root).single().adapter.count == 30 }
        }
        val grid = all<GridView>(root).single()
        grid.setSelection(29)
        idleUntil { find(root, "Не удалось загрузить. Нажмите, чтобы повторить")?.isFocusable == true }
        withCatalog {
            tap(root, "Не удалось загрузить. Нажмите, чтобы повторить")
            idleUntil { grid.adapter.count == 36 }
        }
    }

    @Test
    fun aSeriesListsItsSeasonsAndPlaysAnEpisode() = withCatalog {
        val intent = Intent(app, SeriesEpisodesActivity::class.java).putExtra("film_id", "zona:2001").putExtra("film_title", "Тихая гавань")
        val activity = Robolectric.buildActivity(SeriesEpisodesActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        idleUntil { "Сезон 2" in texts(root) }
        val list = all<ListView>(root).single()
        assertEquals(4, list.adapter.count)
        tap(root, "Сезон 2")
        assertEquals(3, list.adapter.count)
        list.performItemClick(list, 1, 1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(2, started.getIntExtra("episode_season", 0))
        assertEquals(2, started.getIntExtra("episode_number", 0))
        assertTrue(started.getBooleanExtra("film_serial", false))
    }

    @Test
    fun aVisibleViewGetsItsLatestImageDecodedToItsWidth() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ImageView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(200, 100)) })
        idleUntil { view.width > 0 }
        val images = DetailImages(activity)
        fun bitmap() = (view.drawable as? BitmapDrawable)?.bitmap
        serve(resource("wide.png"), "image/png") { wide ->
            serve(resource("other.png"), "image/png") { other ->
                images.register(view, wide, 200)
                images.loadVisible()
                idleUntil { bitmap() != null }
                assertEquals(200 to 100, bitmap()!!.width to bitmap()!!.height)
                images.register(view, other, 150)
                images.loadVisible()
                idleUntil { bitmap()?.width == 150 }
                assertEquals(75, bitmap()!!.height)
            }
        }
        images.close()
    }
}
