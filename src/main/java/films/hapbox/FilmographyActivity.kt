/*
 * Shows one person's filmography as a five-column poster grid and loads it page by page from
 * ZonaCatalog on a background thread, adding each page as the user scrolls. load() is the only
 * entry to fetching. It uses the loading, finished and failed flags and the cursor offset, then
 * applies results on the UI thread, where it drops duplicate ids and keeps the scroll position.
 * The scroll listener drives DetailImages for visible posters, prefetches the next ten posters and
 * asks for another page near the end. The lifecycle methods pause, resume and release the images
 * and the executor.
 */
package films.hapbox

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors

class FilmographyActivity : Activity() {
    /**
     * A single thread runs page requests one at a time, in submit order; onDestroy shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val films = mutableListOf<Film>()
    private lateinit var grid: GridView
    private lateinit var adapter: BaseAdapter
    private lateinit var status: TextView
    private lateinit var images: DetailImages
    /**
     * Offset passed to personPage; it grows by the raw size of each returned page, counted before
     * duplicates are dropped, e.g. 0 → 30 → 60.
     */
    private var cursor = 0
    /**
     * Set while a request is in flight so scroll events cannot start a second one.
     */
    private var loading = false
    /**
     * Becomes true after an empty page or once cursor reaches the reported total; load() then does
     * nothing.
     */
    private var finished = false
    /**
     * After a failure, scrolling no longer retries; only a tap on the status label calls load()
     * again.
     */
    private var failed = false
    /**
     * First visible grid index saved in onStop and reselected in onRestart.
     */
    private var position = 0

    private fun dp(value: Int) = TvTheme.dp(this, value)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        images = DetailImages(this, true)
        val root = FrameLayout(this).apply { setBackgroundColor(TvTheme.BACKGROUND) }
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(76), dp(28), dp(28), dp(20))
        }
        val title = intent.getStringExtra("person_name") ?: "Фильмография"
        page.addView(TvTheme.label(this, title, 28))
        page.addView(TvTheme.label(this, "Фильмы и сериалы", 13, TvTheme.MUTED),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10); bottomMargin = dp(18) })
        status = TvTheme.label(this, "Загружаем фильмографию…", 12, TvTheme.MUTED).apply {
            layoutParams = LinearLayout.LayoutParams(-1, dp(20)).apply { bottomMargin = dp(10) }
        }
        page.addView(status)
        grid = GridView(this).apply {
            numColumns = 5
            horizontalSpacing = dp(12)
            verticalSpacing = dp(14)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            isVerticalScrollBarEnabled = false
            selector = TvTheme.surface(this@FilmographyActivity, 0, 10, TvTheme.BLUE)
            setDrawSelectorOnTop(true)
        }
        adapter = object : BaseAdapter() {
            override fun getCount() = films.size
            override fun getItem(position: Int) = films[position]
            // Uses the number after a "zona:" prefix, e.g. "zona:123" → 123; any other id falls
            // back to its hashCode.
            override fun getItemId(position: Int) = films[position].id.removePrefix("zona:").toLongOrNull() ?: films[position].id.hashCode().toLong()
            override fun hasStableIds() = true
            // convertView is ignored, so each call builds a new card and registers its poster with
            // DetailImages again.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val film = films[position]
                val card = LinearLayout(this@FilmographyActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(3), dp(3), dp(3), dp(3))
                    background = TvTheme.surface(this@FilmographyActivity, TvTheme.SURFACE, 10)
                    layoutParams = AbsListView.LayoutParams(-1, dp(280))
                    contentDescription = film.title
                }
                val poster = ImageView(this@FilmographyActivity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = TvTheme.surface(this@FilmographyActivity, TvTheme.CARD, 8)
                    clipToOutline = true
                }
                card.addView(poster, LinearLayout.LayoutParams(-1, 0, 1f))
                images.register(poster, film.poster, 360)
                card.addView(TvTheme.label(this@FilmographyActivity, film.title, 12).apply {
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(6), dp(7), dp(6), 0)
                }, LinearLayout.LayoutParams(-1, dp(40)))
                card.addView(TvTheme.label(this@FilmographyActivity, "${film.year} · ★ ${film.rating}", 10, TvTheme.MUTED),
                    LinearLayout.LayoutParams(-1, dp(18)))
                // Posted so loading runs after the grid has taken this card, not while it is still
                // being built.
                card.post { images.loadVisible() }
                return card
            }
        }
        grid.adapter = adapter
        grid.onItemClickListener = AdapterView.OnItemClickListener { _, _, index, _ ->
            startActivity(MovieDetailsActivity.intent(this, films[index]))
        }
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                images.loadVisible()
                // Prefetches the ten posters just past the visible range, e.g. first 0 and visible
                // 10 → films 10 to 19.
                images.prefetch(films.drop(first + visible).take(10).map { it.poster })
                // With 30 items, a load starts once first + visible reaches 20.
                if (total > 0 && first + visible >= total - 10 && !failed) load()
            }
        })
        page.addView(grid, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(page, FrameLayout.LayoutParams(-1, -1))
        // The rail's first callback closes this screen; the second does nothing.
        root.addView(detailRail(this, { finish() }, {}), FrameLayout.LayoutParams(dp(64), -1, Gravity.START))
        setContentView(root)
        load()
    }

    private fun load() {
        if (loading || finished) return
        loading = true
        failed = false
        // The status label is visible only while the first page loads; later loads keep it hidden.
        status.visibility = if (films.isEmpty()) View.VISIBLE else View.INVISIBLE
        status.text = if (films.isEmpty()) "Загружаем фильмографию…" else "Загружаем ещё…"
        io.execute {
            // A missing person_id is sent as 0.
            runCatching { ZonaCatalog().personPage(intent.getLongExtra("person_id", 0L), cursor) }.also { result ->
                runOnUiThread {
                    // The result can arrive after the activity is gone, and the grid must not be
                    // touched then.
                    if (isDestroyed) return@runOnUiThread
                    loading = false
                    result.onSuccess { page ->
                        val state = if (films.isEmpty()) null else grid.onSaveInstanceState()
                        cursor += page.films.size
                        // E.g. total 45 with pages of 30 and 15 → cursor 45 → finished.
                        finished = page.films.isEmpty() || cursor >= page.total
                        // Skip films already present in the list
                        val knownIds = films.map { it.id }.toHashSet()
                        // HashSet.add returns false for an id seen before, which drops repeats
                        // from earlier pages and within this page.
                        films += page.films.filter { knownIds.add(it.id) }
                        adapter.notifyDataSetChanged()
                        state?.let { grid.onRestoreInstanceState(it) }
                        status.text = if (films.isEmpty()) "Фильмы пока не найдены" else ""
                        status.visibility = if (films.isEmpty()) View.VISIBLE else View.INVISIBLE
                        // Posted so visible posters load after the grid lays out the new items.
                        grid.post { images.loadVisible() }
                    }
                    result.onFailure {
                        failed = true
                        status.visibility = View.VISIBLE
                        status.text = "Не удалось загрузить. Нажмите, чтобы повторить"
                        status.isFocusable = true; status.isFocusableInTouchMode = true; status.setOnClickListener { load() }
                    }
                }
            }
        }
    }

    /**
     * Stores the scroll index and pauses image work before stopping.
     */
    override fun onStop() { position = grid.firstVisiblePosition; images.pause(); super.onStop() }
    override fun onRestart() {
        // begin() resumes images, and notifyDataSetChanged rebuilds the cards so their posters
        // register again before the saved index is reselected.
        super.onRestart(); images.begin(); adapter.notifyDataSetChanged(); grid.setSelection(position); grid.post { images.loadVisible() }
    }
    /**
     * Images are released and the running request is interrupted before the activity is destroyed.
     */
    override fun onDestroy() { images.close(); io.shutdownNow(); super.onDestroy() }
}
