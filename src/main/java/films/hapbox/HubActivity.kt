/*
 * Builds the launcher: a left rail with one button per section, and beside it a scrolling column
 * that either CatalogScreen or this activity fills. Each rail button calls show(), which records
 * the section and routes it to CatalogScreen for catalog pages, or to library(), sources() or
 * settings(). Those three begin with page(), which cancels CatalogScreen's work and clears the
 * column before adding their own views. Choosing a film goes through open(), which packs the film
 * and its sources into an Intent for MainActivity. Back presses go to CatalogScreen first and
 * reach the default handling only when it declines them.
 */
package films.hapbox

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import films.hapbox.media.SourceResolver

/**
 * The launcher: a rail of sections on the left and the page that CatalogScreen fills beside it.
 */
class HubActivity : Activity() {
    private lateinit var store: HubStore
    private lateinit var target: LinearLayout
    private lateinit var screen: CatalogScreen
    /**
     * Rail buttons keyed by section name, so focusNavigation() can give focus back to the button
     * of the current section.
     */
    private val sections = linkedMapOf<String, Button>()
    /**
     * The section last shown. Lists drawn on this activity's own pages redraw through
     * show(section), and focusNavigation() reads it too.
     */
    private var section = "home"

    private fun dp(value: Int) = TvTheme.dp(this, value)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        TvPerformanceProfile.startMaintenance(this)
        store = HubStore(this)
        val root = LinearLayout(this).apply { setBackgroundColor(TvTheme.BACKGROUND) }
        val rail = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(20), dp(10), dp(18))
            setBackgroundColor(TvTheme.SURFACE)
        }
        // Each pair holds a section key and its title, and the key doubles as the button's icon
        // name. show() matches on the key, and any key it does not list falls through to the home
        // page.
        listOf(
            "home" to "Главная", "movies" to "Фильмы", "series" to "Сериалы", "search" to "Поиск",
            "favorite" to "Избранное", "history" to "История", "sources" to "Источники", "settings" to "Настройки",
        ).forEach { (icon, title) ->
            val button = TvTheme.button(this, title, icon) { show(icon) }.apply { contentDescription = title }
            sections[icon] = button
            rail.addView(button, LinearLayout.LayoutParams(-1, dp(44)).apply { bottomMargin = dp(8) })
        }
        // An empty view with weight 1 takes all spare height, which pushes the mark to the bottom
        // of the rail.
        rail.addView(android.view.View(this), LinearLayout.LayoutParams(1, 0, 1f))
        rail.addView(HapBoxMark(this), LinearLayout.LayoutParams(dp(30), dp(30)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        // The rail is a fixed 176 dp wide at full height (-1 is MATCH_PARENT). The content column
        // gets zero width and weight 1, so it takes whatever width is left.
        root.addView(rail, LinearLayout.LayoutParams(dp(176), -1))
        target = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(24), dp(28), dp(24))
        }
        // fillViewport stretches the column to at least the screen height, even when its content
        // is shorter.
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(target)
        }, LinearLayout.LayoutParams(0, -1, 1f))
        setContentView(root)
        // CatalogScreen reaches back only through these callbacks: open() for a film with a source
        // list, store::remember, openLocal() for a film without one, and focusNavigation() to
        // return focus to the rail.
        screen = CatalogScreen(this, target, ::open, store::remember, ::openLocal, ::focusNavigation)
        show("home")
    }

    private fun show(name: String) {
        section = name
        // Only "favorite" and "history" filter known(). History is sorted by store.played
        // descending, so the film with the highest value comes first.
        when (name) {
            "movies" -> screen.show()
            "series" -> screen.show(serial = true)
            "search" -> screen.show(search = true)
            "favorite" -> library("Избранное", known().filter { store.favorite(it.id) })
            "history" -> library("История", known().filter { store.played(it.id) > 0 }.sortedByDescending { store.played(it.id) })
            "sources" -> sources()
            "settings" -> settings()
            else -> screen.showHome()
        }
    }

    // Every film the app knows of: catalog films seen before, own sources and the demo films.
    private fun known() = (store.remembered() + store.library() + DemoCatalogProvider().films()).distinctBy { it.id }

    /**
     * Shared start of every page this activity draws itself: cancel CatalogScreen's work, clear
     * the column, then add a bold title.
     */
    private fun page(title: String) {
        screen.cancel()
        target.removeAllViews()
        target.addView(TvTheme.label(this, title, 27).apply { typeface = Typeface.DEFAULT_BOLD },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(18) })
    }

    private fun library(title: String, films: List<Film>) {
        page(title)
        // An empty list still reaches screen.library below; the notice is only added above it.
        if (films.isEmpty()) target.addView(TvTheme.label(this, "Здесь пока пусто", 14, TvTheme.MUTED))
        // The callback redraws whatever section is current, rebuilding the list from the store.
        screen.library(films) { show(section) }
    }

    private fun sources() {
        page("Свои источники")
        // Local factory, so both inputs share the same single-line styling.
        fun field(hint: String) = EditText(this).apply {
            this.hint = hint
            setSingleLine(true)
            setTextColor(TvTheme.WHITE)
            setHintTextColor(TvTheme.MUTED)
            background = TvTheme.surface(this@HubActivity, TvTheme.SURFACE, 10, TvTheme.CARD)
            setPadding(dp(16), 0, dp(16), 0)
        }
        val title = field("Название")
        val link = field("magnet или HTTP(S)-ссылка на видео")
        val message = TvTheme.label(this, "", 12, TvTheme.MUTED)
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(title, LinearLayout.LayoutParams(0, dp(44), 1f).apply { rightMargin = dp(10) })
        row.addView(link, LinearLayout.LayoutParams(0, dp(44), 2f).apply { rightMargin = dp(10) })
        row.addView(TvTheme.button(this, "Добавить", "plus", primary = true) {
            val source = link.text.toString().trim()
            // A link is stored only if SourceResolver.resolve accepts it. A blank title falls back
            // to the link itself, and sources() redraws the page. A rejected link leaves the
            // inputs as they are and shows the exception message below the row.
            runCatching { SourceResolver.resolve(source) }
                .onSuccess {
                    store.add(title.text.toString().trim().ifBlank { source }, source)
                    sources()
                }
                .onFailure { message.text = it.message }
        }, LinearLayout.LayoutParams(dp(150), dp(44)))
        target.addView(row)
        target.addView(message, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); bottomMargin = dp(16) })
        // The stored sources are listed first, then the demo films.
        screen.library(store.library() + DemoCatalogProvider().films()) { show(section) }
    }

    private fun settings() {
        page("Настройки")
        // Each button reads its label through a function, so after change() runs the same function
        // rebuilds the text from the new value. lateinit lets the click lambda refer to the button
        // it belongs to.
        fun option(label: () -> String, change: () -> Unit) {
            lateinit var button: Button
            button = TvTheme.button(this, label()) { change(); button.text = label() }
            target.addView(button, LinearLayout.LayoutParams(dp(520), dp(48)).apply { bottomMargin = dp(10) })
        }
        fun yes(value: Boolean) = if (value) "да" else "нет"
        option({ "Дисковый буфер: ${TvPerformanceProfile.diskLabel(this)}" }) { TvPerformanceProfile.nextDisk(this) }
        option({ "Только TCP: ${yes(TvPerformanceProfile.tcpOnly(this))}" }) { TvPerformanceProfile.toggleTransport(this) }
        option({ "Продолжать с места остановки: ${yes(store.resume())}" }) { store.setResume(!store.resume()) }
        // The count is taken only when the label is built, so it shows the state after the last
        // click.
        option({ "Очистить историю · записей: ${known().count { store.played(it.id) > 0 }}" }) { store.clearHistory() }
    }

    /**
     * Packs a film for MainActivity. The resume position goes only when store.resume() is on,
     * otherwise 0. A film that is not remote passes its own source. A remote film with no sources
     * sets auto_source so the player searches. Otherwise the chosen source goes along if index is
     * in range, and the whole list goes through SourceVariantTransfer.
     */
    private fun open(film: Film, sources: List<FilmSource>, index: Int) {
        val intent = Intent(this, MainActivity::class.java)
            .putExtra("film_id", film.id)
            .putExtra("film_title", film.title)
            .putExtra("film_serial", film.serial)
            .putExtra("resume_position", if (store.resume()) store.position(film.id) else 0L)
        when {
            !film.remote -> intent.putExtra("source_uri", film.source)
            sources.isEmpty() -> intent.putExtra("auto_source", true)
            else -> {
                sources.getOrNull(index)?.let { intent.putExtra("source_uri", it.uri).putExtra("source_index", index) }
                SourceVariantTransfer.put(this, intent, sources)
            }
        }
        startActivity(intent)
    }

    /**
     * With an empty list and index -1, a remote film always takes the auto_source branch and any
     * other film the source_uri branch.
     */
    private fun openLocal(film: Film) = open(film, emptyList(), -1)

    private fun focusNavigation() {
        sections[section]?.requestFocus()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // CatalogScreen gets the key first. When back() returns false, the default handling runs.
        if (!screen.back()) super.onBackPressed()
    }

    override fun onDestroy() {
        // The screen is closed before the activity's own teardown.
        screen.close()
        super.onDestroy()
    }
}
