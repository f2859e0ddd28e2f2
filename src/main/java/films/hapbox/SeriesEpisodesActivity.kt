/*
 * Shows a series' episodes on a TV-style screen. onCreate builds the layout and calls load, which
 * fetches the episodes on a background thread and hands the result back to the UI thread.
 * buildTabs turns the distinct season numbers into tab buttons. select then filters the episodes
 * of the chosen season into a new list adapter. The fields episodes and season are the shared
 * state that the tabs, the adapter and the row click handler all read. Clicking a row starts
 * MainActivity with the film and episode as extras.
 */
package films.hapbox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import films.hapbox.torrent.EpisodeKey
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors

/** A series' episodes: a tab per season and the list of the chosen season's episodes. */
class SeriesEpisodesActivity : Activity() {
    /**
     * A single worker thread, so fetches run one at a time. onDestroy shuts it down with
     * shutdownNow.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var id: String
    private lateinit var title: String
    private lateinit var tabs: LinearLayout
    private lateinit var status: TextView
    private lateinit var list: ListView
    private var episodes: List<ZonaCatalog.EpisodeInfo> = emptyList()
    private var season = 1
    /**
     * Stops a second fetch from starting while one is still running, for example after repeated
     * presses of the retry button. It is cleared only on the UI thread, once a result arrives.
     */
    private var loading = false
    /**
     * Keeps insertion order, so iteration follows tab order. It is keyed by season number so that
     * select and the focus request can find a season's button.
     */
    private val seasonButtons = linkedMapOf<Int, Button>()

    private fun dp(value: Int) = TvTheme.dp(this, value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getStringExtra("film_id").orEmpty()
        title = intent.getStringExtra("film_title") ?: "Сериал"
        // Starts from the stored season. buildTabs replaces it if that season is missing from the
        // loaded episodes.
        season = HubStore(this).season(id)
        val root = FrameLayout(this)
        root.setBackgroundColor(TvTheme.BACKGROUND)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(76), dp(28), dp(28), dp(20))
        }
        content.addView(TvTheme.label(this, title, 28), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(24) })
        tabs = LinearLayout(this)
        content.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(tabs)
        }, LinearLayout.LayoutParams(-1, dp(52)))
        status = TvTheme.label(this, "Загружаем сезоны и серии…", 13, TvTheme.MUTED)
        content.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14); bottomMargin = dp(10) })
        list = ListView(this).apply {
            divider = null
            dividerHeight = dp(8)
            isVerticalScrollBarEnabled = false
            setPadding(0, dp(8), 0, dp(8))
            clipToPadding = false
            selector = TvTheme.surface(this@SeriesEpisodesActivity, 0xFF17417A.toInt(), 10, TvTheme.BLUE)
            // Recomputes shown() for the current season to map the clicked position. This filters
            // the same list the same way as the adapter built by the last select.
            setOnItemClickListener { _, _, position, _ -> play(shown()[position].key) }
        }
        content.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(content, FrameLayout.LayoutParams(-1, -1))
        root.addView(detailRail(this, { finish() }, {}), FrameLayout.LayoutParams(dp(64), -1, Gravity.START))
        setContentView(root)
        load()
    }

    private fun load() {
        if (loading) return
        loading = true
        status.text = "Загружаем сезоны и серии…"
        io.execute {
            // runCatching turns any exception from the fetch into a failed Result, so it reaches
            // the UI thread instead of ending the task.
            val result = runCatching { ZonaCatalog().episodes(id) }
            runOnUiThread {
                // The result may arrive after the activity is destroyed. In that case no views are
                // touched.
                if (isDestroyed) return@runOnUiThread
                loading = false
                result.onSuccess { episodes = it; buildTabs() }
                result.onFailure {
                    status.text = "Не удалось загрузить серии"
                    tabs.removeAllViews()
                    // On failure, the tabs row is replaced by a single retry button. Because
                    // loading was already reset just above, the retried load is not ignored.
                    tabs.addView(TvTheme.button(this, "Повторить") { load() }, LinearLayout.LayoutParams(dp(150), dp(44)))
                }
            }
        }
    }

    private fun buildTabs() {
        tabs.removeAllViews(); seasonButtons.clear()
        // distinct keeps the order in which seasons first appear. For example, episodes from
        // seasons 1, 1, 2, 0 give the tabs 1, 2, 0.
        val values = episodes.map { it.key.season }.distinct()
        // Falls back to the first season present. With no episodes at all, season becomes 1 and no
        // tabs are built.
        if (season !in values) season = values.firstOrNull() ?: 1
        values.forEach { number ->
            val button = TvTheme.button(this, if (number == 0) "Спецвыпуски" else "Сезон $number") {
                select(number)
            }
            button.contentDescription = "Сезон $number"
            // Reads season when focus changes, so the look follows the current selection. A
            // focused tab gets the brightest fill, an unfocused selected tab a darker fill with a
            // border, and any other tab the plain surface.
            button.setOnFocusChangeListener { view, focused ->
                view.background = TvTheme.surface(this,
                    if (focused) 0xFF17417A.toInt() else if (number == season) 0xFF15335B.toInt() else TvTheme.SURFACE,
                    10, if (focused || number == season) TvTheme.BLUE else 0)
            }
            seasonButtons[number] = button
            tabs.addView(button, LinearLayout.LayoutParams(dp(118), dp(42)).apply { rightMargin = dp(10) })
        }
        // Runs after all buttons exist so every tab gets its style. The focus request does nothing
        // when there are no tabs.
        select(season)
        seasonButtons[season]?.requestFocus()
    }

    private fun shown() = episodes.filter { it.key.season == season }
    private fun select(value: Int) {
        season = value
        seasonButtons.forEach { (number, button) ->
            button.background = TvTheme.surface(this,
                if (number == season) 0xFF15335B.toInt() else TvTheme.SURFACE,
                10, if (number == season) TvTheme.BLUE else 0)
        }
        // Checks all episodes, not only the visible season. An empty list therefore shows the
        // unavailable message.
        status.text = if (episodes.isEmpty()) "Список серий пока недоступен" else "Выберите серию для просмотра"
        val visible = shown()
        // A new adapter on every select, holding its own snapshot of visible.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = visible.size
            override fun getItem(position: Int) = visible[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, existing: View?, parent: ViewGroup): View {
                // Reuses a recycled row; otherwise it builds one. The row holds a weighted column
                // with the title and date labels, then a trailing action label. The getChildAt
                // indexes below depend on this child order.
                val row = existing as? LinearLayout ?: LinearLayout(this@SeriesEpisodesActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(18), dp(10), dp(18), dp(10))
                    layoutParams = AbsListView.LayoutParams(-1, dp(70))
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(TvTheme.label(context, "", 16))
                        addView(TvTheme.label(context, "", 11, TvTheme.MUTED), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(7) })
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(TvTheme.label(context, "", 11, TvTheme.MUTED))
                }
                val item = visible[position]
                val texts = row.getChildAt(0) as LinearLayout
                val name = texts.getChildAt(0) as TextView
                // A blank title falls back to a numbered name. For example, episode 3 with no
                // title shows "3. Серия 3".
                name.text = "${item.key.episode}. ${item.title.ifBlank { "Серия ${item.key.episode}" }}"
                name.maxLines = 1
                name.ellipsize = TextUtils.TruncateAt.END
                (texts.getChildAt(1) as TextView).text = date(item.date)
                (row.getChildAt(1) as TextView).text = if (HubStore(this@SeriesEpisodesActivity).episodePosition(id, item.key) > 0L) "Продолжить  ▶" else "Смотреть  ▶"
                row.contentDescription = "Сезон ${item.key.season}, серия ${item.key.episode}, ${item.title}"
                return row
            }
        }
        // Scrolls back to the first episode whenever the season changes.
        list.setSelection(0)
    }

    /**
     * Values containing 'T' are parsed as an Instant and converted to a date in the Moscow zone.
     * Anything else is read from its first 10 characters as an ISO date, so "2021-03-05 x" uses
     * "2021-03-05". The date is formatted with the full month name in Russian. Any parse failure
     * yields an empty string.
     */
    internal fun date(value: String): String = runCatching {
        val date = if (value.contains('T')) Instant.parse(value).atZone(ZoneId.of("Europe/Moscow")).toLocalDate()
        else LocalDate.parse(value.take(10))
        date.format(DateTimeFormatter.ofPattern("d MMMM uuuu", Locale.forLanguageTag("ru")))
    }.getOrDefault("")

    /**
     * Passes the film and the exact season and episode numbers as extras on the intent for
     * MainActivity.
     */
    private fun play(key: EpisodeKey) {
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("film_id", id).putExtra("film_title", title)
            .putExtra("film_serial", true).putExtra("auto_source", true)
            .putExtra("episode_season", key.season).putExtra("episode_number", key.episode))
    }

    /**
     * Redraws the rows on return to this screen. getView reads the stored position again, so the
     * Continue or Watch label is refreshed.
     */
    override fun onRestart() { super.onRestart(); (list.adapter as? BaseAdapter)?.notifyDataSetChanged() }
    /**
     * Stops the worker before the activity is torn down.
     */
    override fun onDestroy() { io.shutdownNow(); super.onDestroy() }
}
