package films.hapbox

import android.widget.EditText
import android.widget.GridView
import films.hapbox.stubs.CatalogStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class HubActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = HubStore(app)

    private fun launch() = Robolectric.buildActivity(HubActivity::class.java).setup().get()
    private fun films(grid: GridView) = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as Film }

    @Test
    fun homeFeaturesTheLastWatchedFilmAndFillsItsShelves() = withCatalog {
        val earlier = Film("zona:1002", "Тихий берег", "", "", "", 0, remote = true)
        val latest = Film("zona:2001", "Тихая гавань", "", "", "", 0, remote = true, serial = true)
        listOf(earlier, latest).forEach { store.remember(it); store.save(it.id, 1000); Thread.sleep(5) }
        val root = launch().window.decorView
        idleUntil { "Популярные сериалы" in texts(root) && "Популярное кино" in texts(root) }
        val shown = texts(root)
        assertEquals("ПОСЛЕДНИЙ ПРОСМОТР", shown[shown.indexOf("Тихая гавань") - 1])
        assertTrue(shown.indexOf("Вы смотрели") < shown.indexOf("Тихий берег"))
        assertTrue("Лунный патруль" in shown.subList(shown.indexOf("Популярные сериалы"), shown.size))
    }

    @Test
    fun browsingPagesThroughFilmsAndSeriesAndKeepsTheFilter() = withCatalog {
        val activity = launch()
        val root = activity.window.decorView
        tap(root, "Фильмы")
        idleUntil { all<GridView>(root).singleOrNull()?.adapter?.count == 30 }
        val grid = all<GridView>(root).single()
        grid.setSelection(29)
        idleUntil { grid.adapter.count == 39 }
        assertTrue(films(grid).none { it.serial })

        tap(root, "Фильтры")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        tap(dialog, "Жанр")
        val options = all<GridView>(dialog).single()
        options.performItemClick(options, 1, 1)
        tap(dialog, "Применить")
        idleUntil { all<GridView>(root).single().let { it !== grid && it.adapter.count > 0 } }
        assertTrue(films(all<GridView>(root).single()).all { "комедия" in it.genre })

        val again = launch().window.decorView
        tap(again, "Сериалы")
        idleUntil { all<GridView>(again).singleOrNull()?.adapter?.count ?: 0 > 0 }
        assertTrue(texts(again).any { "комедия" in it })
        assertEquals(listOf("Дом у моря"), films(all<GridView>(again).single()).map { it.title })
    }

    @Test
    fun aLaterPageThatFailsOffersARetryThatPagesOn() {
        var port = 0
        lateinit var root: android.view.View
        withCatalog { stub ->
            port = java.net.URI(stub.url).port
            root = launch().window.decorView
            tap(root, "Фильмы")
            idleUntil { all<GridView>(root).singleOrNull()?.adapter?.count == 30 }
        }
        val grid = all<GridView>(root).single()
        grid.setSelection(29)
        idleUntil { find(root, "Не удалось загрузить. Нажмите, чтобы повторить")?.isFocusable == true }
        CatalogStub(JSONObject(File("stubs/catalog.json").readText()), port).use {
            tap(root, "Не удалось загрузить. Нажмите, чтобы повторить")
            idleUntil { grid.adapter.count == 39 }
        }
    }

    @Test
    fun searchFindsSeriesAndFilmsByOneWord() = withCatalog {
        val root = launch().window.decorView
        tap(root, "Поиск")
        all<EditText>(root).single().setText("северный")
        tap(root, "Найти")
        idleUntil { all<GridView>(root).singleOrNull()?.adapter?.count ?: 0 > 0 }
        val found = films(all<GridView>(root).single())
        assertTrue(found.map { it.title }.containsAll(listOf("Северный ветер", "Северный рубеж: хроники")))
        assertTrue(found.all { it.title.startsWith("Северный") })
    }

    @Test
    fun favouritesAndHistoryListWhatWasMarkedAndWatched() {
        val film = Film("zona:1001", "Северный ветер", "", "", "", 0, remote = true)
        store.remember(film)
        store.toggle(film.id)
        store.save("sintel", 10)
        Thread.sleep(5)
        store.save(film.id, 10)
        val activity = launch()
        val root = activity.window.decorView
        tap(root, "Избранное")
        assertTrue("Северный ветер" in texts(root))
        assertFalse("Sintel" in texts(root))
        tap(root, "История")
        val shown = texts(root)
        assertTrue(shown.indexOf("Северный ветер") in 0 until shown.indexOf("Sintel"))
    }

    @Test
    fun ownSourcesAreCheckedListedAndPlayed() {
        val activity = launch()
        val root = activity.window.decorView
        tap(root, "Источники")
        val (title, link) = all<EditText>(root)
        link.setText("ftp://example.org/film.mp4")
        tap(root, "Добавить")
        assertTrue("Введите magnet или HTTP/HTTPS-ссылку на видео" in texts(root))
        assertTrue(store.library().isEmpty())

        title.setText("Мой фильм")
        link.setText("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567")
        tap(root, "Добавить")
        assertEquals(listOf("Мой фильм"), store.library().map { it.title })
        assertTrue(texts(root).containsAll(listOf("Мой фильм", "Sintel", "Big Buck Bunny")))
        tap(root, "Мой фильм")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567", started.getStringExtra("source_uri"))
    }

    @Test
    fun eachSettingChangesItsStoredValue() {
        store.save("sintel", 10)
        val root = launch().window.decorView
        tap(root, "Настройки")
        tap(root, "Дисковый буфер: Авто · до 3 ГБ по свободному месту")
        assertEquals(500_000_000L, TvPerformanceProfile.requestedDisk(app))
        tap(root, "Только TCP: нет")
        assertTrue(TvPerformanceProfile.tcpOnly(app))
        tap(root, "Продолжать с места остановки: да")
        assertFalse(store.resume())
        tap(root, "Очистить историю · записей: 1")
        assertEquals(0L, store.played("sintel"))
        assertTrue(texts(root).containsAll(listOf("Дисковый буфер: до 0.5 ГБ", "Только TCP: да", "Продолжать с места остановки: нет", "Очистить историю · записей: 0")))
    }

    @Test
    fun startingCleansUpStaleSessionsAndTheOldPlayerCache() {
        val stale = File(app.cacheDir, "torrent-sessions/stale").apply { mkdirs() }
        val legacy = File(app.cacheDir, "network-media").apply { mkdirs() }
        TvPerformanceProfile::class.java.getDeclaredField("cleanupStarted").apply { isAccessible = true }
            .let { (it.get(TvPerformanceProfile) as AtomicBoolean).set(false) }
        launch()
        idleUntil { !stale.exists() && !legacy.exists() }
    }
}
