/*
 * Builds the catalog's screens into one target LinearLayout: a home page with a featured banner
 * and horizontal shelves, a five-column browse or search grid that loads pages on demand, and a
 * plain library grid. Catalog requests run on a two-thread pool, and their results return to the
 * UI thread through runOnUiThread. Each redraw increments token, and any late result whose
 * captured token no longer matches is dropped. The filter's year, genre, country, rating and sort
 * are restored from SharedPreferences at construction and saved after the filters dialog. Card
 * clicks go to the details activity for remote films, to openLocal otherwise, or to begin for
 * progress cards.
 */
package films.hapbox

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Year
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The callbacks are the screen's only way out: begin calls open with the film, an empty source
 * list and -1; remember runs before details or playback; openLocal handles films whose remote flag
 * is false; focusNavigation runs after returning from a grid or library.
 */
class CatalogScreen(
    private val activity: Activity,
    private val target: LinearLayout,
    private val open: (Film, List<FilmSource>, Int) -> Unit,
    private val remember: (Film) -> Unit,
    private val openLocal: (Film) -> Unit = {},
    private val focusNavigation: () -> Unit = {}
) {
    private val api = ZonaCatalog()
    // Two worker threads let showHome's movie and series requests run at the same time; once close
    // has shut the pool down, execute rejects new tasks with RejectedExecutionException.
    private val io: ExecutorService = Executors.newFixedThreadPool(2)
    // Poster loader shared by every card: cards register their ImageView, loadVisible is triggered
    // by scroll and layout, begin is called from cancel and close from close.
    private val detailImages = DetailImages(activity, true)
    private var filter = CatalogFilter()
    // Only from, to, genre, country, rating and sort are stored here; query, serial and allTypes
    // live just in memory.
    private val prefs = activity.getSharedPreferences("catalog-filter", Context.MODE_PRIVATE)
    private var offset = 0
    private var searchMode = false
    private var homeMode = false
    // Generation counter raised by draw, showHome and cancel; every async callback and layout
    // listener compares its captured copy and gives up when they differ.
    private var token = 0
    private var currentFilms = emptyList<Film>()
    // Invoked by the target's scroll listener when set; cancel clears it.
    private var nextPage: (() -> Unit)? = null
    private var detailFilm: Film? = null
    // Set by library and checked first by browseAgain; show, showHome and cancel clear it so a
    // later back goes to the normal screens.
    private var libraryReturn: (() -> Unit)? = null
    // The grid of the current draw, used by focusContent; null while a draw is building and after
    // cancel.
    private var activeGrid: GridView? = null

    // Moves focus into the content: the grid's selected position is read before requestFocus and
    // applied again so the highlighted card stays the same; without a grid the first forward
    // focusable in target gets focus, or nothing if there is none.
    fun focusContent() {
        activeGrid?.let { grid ->
            val selected = grid.selectedItemPosition
            grid.requestFocus()
            if (selected >= 0) grid.setSelection(selected)
            return
        }
        target.getFocusables(View.FOCUS_FORWARD).firstOrNull()?.requestFocus()
    }

    init {
        // One listener for the whole target tree: any scroll loads posters that have come into
        // view.
        target.viewTreeObserver.addOnScrollChangedListener { detailImages.loadVisible(); nextPage?.invoke() }

        // Defaults apply on first run: years 1900 to the current year, empty genre and country
        // meaning all, rating 0 and the default sort; getString returns the given non-null default
        // when a key is missing.
        filter = CatalogFilter(
            from = prefs.getInt("from", 1900),
            to = prefs.getInt("to", Year.now().value),
            genre = prefs.getString("genre", "")!!,
            country = prefs.getString("country", "")!!,
            rating = prefs.getInt("rating", 0),
            sort = prefs.getString("sort", "Популярные")!!
        )
    }

    // Converts dp to pixels and truncates, e.g. dp(12) at density 1.5 gives 18.
    private fun dp(n: Int) = (n * activity.resources.displayMetrics.density).toInt()

    // Detaches the current screen's async work without removing views: the token bump makes
    // pending page results and layout listeners ignore themselves.
    fun cancel() {
        activeGrid = null
        nextPage = null
        detailImages.begin()
        token++
        detailFilm = null
        libraryReturn = null
    }

    // Returns true only when it handled back itself by going back to the grid, home or library
    // return.
    fun back(): Boolean = if (detailFilm != null) { browseAgain(); true } else false

    // Call once at the end; after shutdownNow, draw and showHome could no longer schedule
    // requests.
    fun close() {
        detailImages.close()
        io.shutdownNow()
    }

    // The search query survives only when search mode is requested again; allTypes is true only
    // for search, and offset restarts at zero before the redraw.
    fun show(serial: Boolean = false, search: Boolean = false) {
        libraryReturn = null
        homeMode = false
        searchMode = search
        filter = filter.copy(
            query = if (search) filter.query else "",
            serial = serial,
            allTypes = search
        )
        offset = 0
        draw(search)
    }

    // A pending library return takes precedence; otherwise the home page or the grid is rebuilt in
    // its last mode with the current filter, and paging starts again from the first page.
    private fun browseAgain() {
        libraryReturn?.let { it(); focusNavigation(); return }
        if (homeMode) showHome() else draw(searchMode)
        focusNavigation()
    }

    // Appends rows to target without clearing it or touching token, so the caller must clear the
    // container first; e.g. 12 films give rows of 5, 5 and 2, and the last row gets 3 spacers.
    fun library(films: List<Film>, onReturn: (() -> Unit)? = null) {
        libraryReturn = onReturn

        films.chunked(5).forEach { chunk ->
            val row = LinearLayout(activity)
            chunk.forEach { film ->
                row.addView(card(film), LinearLayout.LayoutParams(0, dp(248), 1f).also {
                    it.rightMargin = dp(12); it.bottomMargin = dp(14)
                })
            }
            // Pad a short last row so its cards keep the same width as full rows.
            repeat(5 - chunk.size) {
                row.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
            }
            target.addView(row)
        }
    }

    // Rebuilds the grid screen from scratch in a fixed order: header, optional search row, filter
    // summary, status line and grid, then requests the first page.
    private fun draw(isSearch: Boolean) {
        searchMode = isSearch
        detailFilm = null
        // Captured by every callback below so that results meant for an older draw are dropped.
        val requestToken = ++token
        target.removeAllViews()

        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(text(if (isSearch) "Поиск" else if (filter.serial) "Сериалы" else "Фильмы", 27).apply {
            typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, dp(48), 1f))
        val filterButton = TvTheme.button(activity, "Фильтры", "filter") { filters(isSearch) }
        // Pointing up-focus at itself keeps D-pad up from leaving the header.
        filterButton.nextFocusUpId = filterButton.id
        header.addView(filterButton, LinearLayout.LayoutParams(dp(140), dp(44)))
        target.addView(header)
        // Only assigned when isSearch is true; each listener that reads it checks isSearch first,
        // so it is never read uninitialised.
        lateinit var searchField: EditText
        var searchButton: Button? = null

        if (isSearch) {
            val searchRow = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(10), 0, dp(6))
            }
            searchField = EditText(activity).apply {
                id = View.generateViewId()
                setText(filter.query)
                hint = "Название фильма или сериала"
                setTextColor(TvTheme.WHITE)
                setHintTextColor(TvTheme.MUTED)
                setSingleLine(true)
                textSize = 15f
                setPadding(dp(16), 0, dp(16), 0)
                background = TvTheme.surface(activity, TvTheme.SURFACE, 10, TvTheme.CARD)
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                nextFocusUpId = filterButton.id
                // Only the keyboard's search action submits; other editor actions fall through to
                // default handling.
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        submit(this)
                        true
                    } else false
                }
            }
            searchRow.addView(searchField, LinearLayout.LayoutParams(0, dp(44), 1f).also { it.rightMargin = dp(10) })
            searchButton = TvTheme.button(activity, "Найти", "search", primary = true) { submit(searchField) }.apply {
                nextFocusUpId = filterButton.id
            }
            // Explicit left and right links between field and button keep horizontal D-pad
            // movement inside the search row.
            searchField.nextFocusRightId = searchButton.id
            searchButton.nextFocusLeftId = searchField.id
            searchRow.addView(searchButton, LinearLayout.LayoutParams(dp(112), dp(44)))
            target.addView(searchRow)
        }

        // Blank genre or country is shown as the "all" label, giving one summary line such as
        // "1900–2024 · all genres · all countries · sort".
        val selectedGenre = filter.genre.ifBlank { "Все жанры" }
        val selectedCountry = filter.country.ifBlank { "Все страны" }
        val selectedSort = filter.sort
        target.addView(text("${filter.from}–${filter.to}  ·  $selectedGenre  ·  $selectedCountry  ·  $selectedSort", 12).apply {
            setTextColor(0xFF93A8C2.toInt())
            setPadding(0, dp(8), 0, dp(12))
        })

        val status = text("Загружаем каталог…", 13).apply { setTextColor(TvTheme.MUTED) }
        activeGrid = null
        target.addView(status, LinearLayout.LayoutParams(-1, dp(20)))

        // Starts at a fixed 300dp height; the global layout listener below resizes it to the space
        // left on screen.
        val grid = GridView(activity).apply {
            numColumns = 5
            horizontalSpacing = dp(10)
            verticalSpacing = dp(14)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            isVerticalScrollBarEnabled = false
            clipToPadding = false
            setPadding(dp(2), dp(2), dp(2), dp(12))
            selector = TvTheme.surface(activity, 0, 12, TvTheme.BLUE)
            setDrawSelectorOnTop(true)
        }
        // Remembers the grid position that focus left from, so coming back down from the header
        // lands on the same column; e.g. leaving from position 3 returns to 3, clamped to count -
        // 1, or 0 when the grid is empty.
        var restoreGridSelection = 0
        // Positions 0 to 4 form the first row of five columns, so D-pad up from there jumps to the
        // search field or the filter button instead of the grid's own handling.
        grid.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN && grid.selectedItemPosition < 5) {
                restoreGridSelection = grid.selectedItemPosition.coerceAtLeast(0)
                (if (isSearch) searchField else filterButton).requestFocus()
                true
            } else false
        }
        // D-pad down from the filter button goes to the search field in search mode, or else
        // straight into the grid at the remembered position.
        filterButton.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN) {
                if (isSearch) searchField.requestFocus() else {
                    grid.requestFocus()
                    grid.setSelection(restoreGridSelection.coerceIn(0, (grid.count - 1).coerceAtLeast(0)))
                }
                true
            } else false
        }
        // Only ACTION_DOWN is handled, so key-up events still reach the views; up goes to the
        // filter button and down to the grid.
        listOfNotNull(if (isSearch) searchField else null, searchButton).forEach { control ->
            control.setOnKeyListener { _, keyCode, event ->
                when {
                    event.action != KeyEvent.ACTION_DOWN -> false
                    keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                        filterButton.requestFocus()
                        true
                    }
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                        grid.requestFocus()
                        grid.setSelection(restoreGridSelection.coerceIn(0, (grid.count - 1).coerceAtLeast(0)))
                        true
                    }
                    else -> false
                }
            }
        }
        // The selector's blue border shows only while the grid has focus, so a stale highlight
        // does not stay visible when focus is in the header.
        grid.setOnFocusChangeListener { _, hasFocus ->
            grid.selector = TvTheme.surface(activity, 0, 12, if (hasFocus) TvTheme.BLUE else Color.TRANSPARENT)
            grid.invalidate()
        }
        grid.selector = TvTheme.surface(activity, 0, 12)
        target.addView(grid, LinearLayout.LayoutParams(-1, dp(300)))
        activeGrid = grid

        val films = mutableListOf<Film>()
        // Reads the films list that loadNext fills in place; notifyDataSetChanged is the only
        // refresh signal.
        val adapter = object : BaseAdapter() {
            override fun getCount(): Int = films.size
            override fun getItem(position: Int): Film = films[position]
            // Numeric ids after the "zona:" prefix are used directly, e.g. "zona:123" gives 123;
            // any other id falls back to its string hashCode.
            override fun getItemId(position: Int): Long =
                films[position].id.removePrefix("zona:").toLongOrNull() ?: films[position].id.hashCode().toLong()
            override fun hasStableIds(): Boolean = true
            // A new card is built for each call and convertView is ignored; the card is made
            // non-focusable and non-clickable so the grid handles selection and clicks through its
            // item listener.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                card(films[position]).apply {
                    isFocusable = false
                    isFocusableInTouchMode = false
                    isClickable = false
                    layoutParams = AbsListView.LayoutParams(-1, dp(250))
                }
        }
        grid.adapter = adapter
        grid.setOnItemClickListener { _, _, position, _ ->
            val film = films[position]
            if (film.remote) details(film) else openLocal(film)
        }

        // The filter is captured at draw time so every page of this grid uses the same query;
        // changing the filter causes a full redraw.
        val snapshot = filter
        var loading = false
        var finished = false
        var error = false
        var nextOffset = 0
        // The loading guard stops overlapping requests from scroll events; finished stops requests
        // after the last page.
        fun loadNext() {
            if (loading || finished) return
            loading = true
            error = false
            // The status line is visible only before the first page; later loads keep it invisible
            // so it does not take space from the cards.
            status.visibility = if (films.isEmpty()) View.VISIBLE else View.INVISIBLE
            status.text = if (films.isEmpty()) "Загружаем каталог…" else "Загружаем ещё…"

            io.execute {
                // runCatching turns any exception from the request into a failure result that is
                // handled on the UI thread.
                val result = runCatching { api.page(snapshot, nextOffset) }
                activity.runOnUiThread {
                    // Drop results that arrive after the screen was redrawn.
                    if (requestToken != token || activity.isDestroyed) return@runOnUiThread
                    loading = false
                    result.onSuccess { page ->
                        val restored = if (films.isEmpty()) null else grid.onSaveInstanceState()
                        nextOffset += page.films.size
                        // nextOffset adds the raw page size, duplicates included, so the next
                        // request continues at the server's position; e.g. total 45 with pages of
                        // 20, 20 and 5 reaches 45 and stops.
                        finished = page.films.isEmpty() || nextOffset >= page.total
                        // HashSet.add returns false for ids already shown or repeated within the
                        // page, so each id appears once in the grid.
                        val seen = films.asSequence().map { it.id }.toHashSet()
                        films += page.films.filter { seen.add(it.id) }
                        currentFilms = films.toList()
                        adapter.notifyDataSetChanged()
                        if (restored != null) grid.onRestoreInstanceState(restored)
                        status.text = if (films.isEmpty()) "По этим фильтрам ничего не найдено" else ""
                        status.visibility = if (films.isEmpty()) View.VISIBLE else View.INVISIBLE
                        // Posted so poster loading runs after the grid has laid out the new items.
                        grid.post { detailImages.loadVisible() }
                    }.onFailure {
                        // error blocks scroll-triggered loading; the status line becomes a
                        // focusable retry control, and clicking it calls loadNext, which clears
                        // error.
                        error = true
                        status.visibility = View.VISIBLE
                        status.text = "Не удалось загрузить. Нажмите, чтобы повторить"
                        status.isFocusable = true
                        status.isFocusableInTouchMode = true
                        status.setOnClickListener { loadNext() }
                        status.setOnFocusChangeListener { view, hasFocus ->
                            view.setBackgroundColor(if (hasFocus) TvTheme.CARD else Color.TRANSPARENT)
                        }
                    }
                }
            }
        }
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                detailImages.loadVisible()
                // Prefetches up to 10 posters after the last visible item.
                detailImages.prefetch(films.drop(firstVisibleItem + visibleItemCount).take(10).map { it.poster })
                // Loads the next page when the visible end is within 10 items of the total; e.g.
                // 40 items with 25 first and 10 visible gives 35 ≥ 30.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 10 && !error) loadNext()
            }
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) = Unit
        })
        // When target is not inside a ScrollView, the display height is used as the viewport.
        val pageScroll = target.parent as? ScrollView
        // Stretches the grid over the height left below the header rows.
        target.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Each draw adds its own listener; stale ones remove themselves on the first
                // layout after a newer redraw.
                if (requestToken != token) {
                    if (target.viewTreeObserver.isAlive) target.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    return
                }
                val viewportHeight = pageScroll?.height ?: activity.resources.displayMetrics.heightPixels
                val available = viewportHeight - target.paddingTop - target.paddingBottom
                // Adds the measured heights and vertical margins of every visible child except the
                // grid; e.g. viewport 1080, padding 40 + 40 and 300 of fixed rows leave 700 for
                // the grid, never less than dp(150).
                val fixedHeight = (0 until target.childCount)
                    .map { target.getChildAt(it) }
                    .filter { it !== grid && it.visibility != View.GONE }
                    .sumOf { child ->
                        val margins = (child.layoutParams as? LinearLayout.LayoutParams)?.let {
                            it.topMargin + it.bottomMargin
                        } ?: 0
                        child.measuredHeight + margins
                    }
                val desired = (available - fixedHeight).coerceAtLeast(dp(150))
                // Setting layoutParams requests another layout and fires this listener again, so
                // the height is written only when it changes to avoid a layout loop.
                if (grid.layoutParams.height != desired) {
                    grid.layoutParams = grid.layoutParams.also { it.height = desired }
                }
                detailImages.loadVisible()
            }
        })
        pageScroll?.scrollTo(0, 0)

        // Cleared before loading so it never holds the previous screen's films while the first
        // page is pending.
        currentFilms = emptyList()
        loadNext()
    }

    // Trims the query, hides the keyboard and rebuilds the search screen; an empty query is
    // submitted as well.
    private fun submit(input: EditText) {
        filter = filter.copy(query = input.text.toString().trim())
        offset = 0
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(input.windowToken, 0)
        draw(true)
    }

    // Progress cards start playback directly on click; other cards open details for remote films
    // or openLocal for local ones.
    private fun card(film: Film, progress: Boolean = false): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(3), dp(3), dp(3), dp(3))
        background = TvTheme.surface(activity, TvTheme.SURFACE, 12)
        id = View.generateViewId()
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        // Focuses the card on touch down and returns false so the normal click handling still
        // runs.
        setOnTouchListener { view, event ->
            if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) view.requestFocus()
            false
        }
        contentDescription = "${film.title}, ${film.year}, рейтинг ${film.rating}"
        setOnClickListener {
            if (progress) begin(film) else if (film.remote) details(film) else openLocal(film)
        }
        // The focused card gets a darker fill and blue border; scale is reset to 1 on every focus
        // change.
        setOnFocusChangeListener { view, focus ->
            view.background = TvTheme.surface(activity, if (focus) 0xFF18375E.toInt() else TvTheme.SURFACE, 12,
                if (focus) TvTheme.BLUE else Color.TRANSPARENT)
            view.scaleX = 1f
            view.scaleY = 1f
        }

        // The title text is added before the poster, so it sits behind the image and shows until a
        // poster is loaded.
        val frame = FrameLayout(activity).apply {
            background = TvTheme.surface(activity, TvTheme.CARD, 9)
            clipToOutline = true
        }
        frame.addView(text(film.title, 17).apply { gravity = Gravity.CENTER; setPadding(dp(10), dp(10), dp(10), dp(10)) }, FrameLayout.LayoutParams(-1, -1))
        val poster = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        frame.addView(poster, FrameLayout.LayoutParams(-1, -1))
        // The rating badge is shown only for a rating above zero.
        if (film.rating > 0.0) {
            frame.addView(text("★ ${film.rating}", 10).apply {
                setPadding(dp(6), dp(3), dp(6), dp(3)); background = TvTheme.surface(activity, 0xE60A0F17.toInt(), 6)
            }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply { setMargins(dp(6), dp(6), dp(6), 0) })
        }
        if (progress) frame.addView(text("Продолжить", 9).apply {
            setPadding(dp(7), dp(4), dp(7), dp(4)); background = TvTheme.surface(activity, 0xE63B82F6.toInt(), 6)
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // Weight 1 with zero height gives the artwork all height left after the 24dp title and
        // 18dp meta lines.
        addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))

        addView(text(film.title, 12).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dp(6), 0, dp(6), 0)
        }, LinearLayout.LayoutParams(-1, dp(24)))
        // With a known year the line shows the year and first genre, e.g. genre "A, B" gives "A";
        // otherwise meta is shown.
        addView(text(if (film.year > 0) "${film.year} · ${film.genre.substringBefore(',')}" else film.meta, 10).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setTextColor(TvTheme.MUTED); setPadding(dp(6), 0, dp(6), 0)
        }, LinearLayout.LayoutParams(-1, dp(18)))
        loadPoster(film, poster)
    }

    // Registers the view with its poster URL, then posts loadVisible so it runs after the card is
    // attached and laid out.
    private fun loadPoster(film: Film, image: ImageView) {
        detailImages.register(image, film.poster, 360)
        target.post { detailImages.loadVisible() }
    }

    private fun InputStream.bounded(max: Int): ByteArray = use {
        val output = ByteArrayOutputStream()
        var total = 0; val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = it.read(buffer); if (read < 0) break; total += read
            require(total <= max); output.write(buffer, 0, read)
        }
        output.toByteArray()
    }

    // Records the film through remember before opening the details activity.
    fun details(film: Film) {
        remember(film)
        activity.startActivity(MovieDetailsActivity.intent(activity, film))
    }

    // Rebuilds the home page: a resume banner and shelf from local history, then movie and series
    // shelves from two concurrent requests.
    fun showHome() {
        libraryReturn = null
        homeMode = true
        searchMode = false
        detailFilm = null
        val requestToken = ++token
        target.removeAllViews()

        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(text("Главная", 25).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }, LinearLayout.LayoutParams(0, dp(36), 1f))
        header.addView(text("КИНО ДЛЯ ВАШЕГО ВЕЧЕРА", 9).apply {
            letterSpacing = .15f; setTextColor(TvTheme.MUTED)
        })
        target.addView(header, LinearLayout.LayoutParams(-1, dp(40)).apply { bottomMargin = dp(12) })

        val guide = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val popularShelf = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The two containers are added in a fixed order, so the series shelf stays below the movie
        // shelves whichever request finishes first.
        target.addView(guide)
        target.addView(popularShelf)

        val store = HubStore(activity)
        // Merges remembered, library and demo films, keeps the first occurrence of each id, drops
        // those with no played value and sorts the rest by played value, largest first.
        val continueFilms = (store.remembered() + store.library() + DemoCatalogProvider().films())
            .distinctBy { it.id }
            .filter { store.played(it.id) > 0L }
            .sortedByDescending { store.played(it.id) }
        // The top entry becomes the resume banner and the others fill the watched shelf.
        if (continueFilms.isNotEmpty()) {
            guide.addView(featured(continueFilms.first(), resume = true))
            shelf(guide, "Вы смотрели", continueFilms.drop(1))
        }
        val status = text("Подбираем фильмы…", 13).apply {
            setTextColor(TvTheme.MUTED)
        }
        guide.addView(status)

        // Requests the first page with a default filter; on failure a retry button rebuilds the
        // whole home page.
        io.execute {
            val result = runCatching { api.page(CatalogFilter()) }
            activity.runOnUiThread {
                if (requestToken != token || activity.isDestroyed) return@runOnUiThread
                result.onSuccess { page ->
                    guide.removeView(status)
                    currentFilms = page.films
                    // A popular banner appears only when no resume banner was added.
                    if (continueFilms.isEmpty()) page.films.firstOrNull()?.let { guide.addView(featured(it)) }
                    // The resume film is left out of both movie shelves; the popular shelf takes
                    // up to 12.
                    shelf(guide, "Популярное кино", page.films.filterNot { it.id == continueFilms.firstOrNull()?.id }.take(12))
                    shelf(
                        guide,
                        "Новые фильмы",
                        page.films.filter { it.id != continueFilms.firstOrNull()?.id && it.year >= Year.now().value - 1 }
                            .take(8)
                    )
                }.onFailure {
                    status.text = "Не удалось загрузить фильмы"
                    guide.addView(text("Проверьте соединение и попробуйте ещё раз.", 12).apply {
                        setTextColor(TvTheme.MUTED)
                    })
                    guide.addView(button("Повторить") { showHome() },
                        LinearLayout.LayoutParams(dp(150), dp(42)).apply { topMargin = dp(12) })
                }
            }
        }
        // Series are requested into their own container; on failure nothing is added there.
        io.execute {
            val series = runCatching { api.page(CatalogFilter(serial = true)) }
            activity.runOnUiThread {
                if (requestToken != token || activity.isDestroyed) return@runOnUiThread
                series.onSuccess { page ->
                    shelf(
                        popularShelf,
                        "Популярные сериалы",
                        page.films.filterNot { it.id == continueFilms.firstOrNull()?.id }.take(10)
                    )
                }
            }
        }
    }

    // Builds the wide banner: poster on the right under a fading overlay, with text and a play
    // button on the left.
    private fun featured(film: Film, resume: Boolean = false): View = FrameLayout(activity).apply {
        background = TvTheme.surface(activity, TvTheme.SURFACE, 16)
        clipToOutline = true
        layoutParams = LinearLayout.LayoutParams(-1, dp(202))
        val poster = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = null
        }
        addView(poster, FrameLayout.LayoutParams(dp(315), -1, Gravity.END))
        loadPoster(film, poster)
        val fade = View(activity).apply {
            // The gradient runs from opaque to transparent across the poster so the text side
            // blends into the image.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                0xFF0E1B2D.toInt(), 0xD90E1B2D.toInt(), 0x800E1B2D.toInt(), 0x000E1B2D
            ))
        }
        addView(fade, FrameLayout.LayoutParams(dp(315), -1, Gravity.END))
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(18), dp(18))
        }
        val kicker = text(if (resume) "ПОСЛЕДНИЙ ПРОСМОТР" else "СЕЙЧАС ПОПУЛЯРНО", 9).apply {
            letterSpacing = .15f
            setTextColor(TvTheme.VIOLET)
        }
        content.addView(kicker)
        content.addView(text(film.title, 25).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        // Only a resume banner for a serial shows season and episode from HubStore; every other
        // case shows year, first genre and rating.
        val progressSummary = when {
            !resume -> "${film.year}   ·   ${film.genre.substringBefore(',')}   ·   ★ ${film.rating}"
            !film.serial -> "${film.year}   ·   ${film.genre.substringBefore(',')}   ·   ★ ${film.rating}"
            else -> "Сезон ${HubStore(activity).season(film.id)} · Серия ${HubStore(activity).episode(film.id)}"
        }
        content.addView(text(progressSummary, 11).apply { setTextColor(0xFFBED0E7.toInt()) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(7) })
        val description = film.description.ifBlank { "Откройте фильм, чтобы выбрать качество и озвучку." }
        content.addView(text(description, 12).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setTextColor(TvTheme.MUTED)
        }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(8); bottomMargin = dp(10) })
        content.addView(TvTheme.button(activity, if (resume) "Продолжить" else "Начать просмотр",
            "play", primary = true) { begin(film) }, LinearLayout.LayoutParams(dp(190), dp(36)))
        addView(content, FrameLayout.LayoutParams(-1, -1))
        // Sizes the parts relative to the banner width, e.g. 1000px gives a 480px poster and fade
        // and 680px of text, so they overlap; widths are written only when positive and changed.
        addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = right - left
            val posterWidth = (width * .48f).toInt()
            if (posterWidth > 0 && poster.layoutParams.width != posterWidth) {
                poster.layoutParams = poster.layoutParams.also { it.width = posterWidth }
                fade.layoutParams = fade.layoutParams.also { it.width = posterWidth }
            }
            val contentWidth = (width * .68f).toInt()
            if (contentWidth > 0 && content.layoutParams.width != contentWidth) {
                content.layoutParams = content.layoutParams.also { it.width = contentWidth }
            }
        }
    }

    // An empty list adds nothing, not even the title; cards have a fixed 128x218dp size inside a
    // horizontal scroller.
    private fun shelf(parent: LinearLayout, title: String, films: List<Film>, progress: Boolean = false) {
        if (films.isEmpty()) return
        parent.addView(text(title, 17).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) },
            LinearLayout.LayoutParams(-1, dp(28)).apply { topMargin = dp(18); bottomMargin = dp(6) })
        val scroll = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            clipToPadding = false
        }
        val row = LinearLayout(activity).apply {
            setPadding(dp(2), dp(2), dp(2), dp(2))
        }
        films.forEach { film ->
            row.addView(card(film, progress), LinearLayout.LayoutParams(dp(128), dp(218)).apply {
                rightMargin = dp(12)
            })
        }
        scroll.addView(row)
        parent.addView(scroll)
    }

    // Starts playback with no preselected sources: an empty list and -1.
    private fun begin(film: Film) {
        remember(film)
        open(film, emptyList(), -1)
    }

    // The dialog callback replaces the filter, saves it, redraws in the same mode and posts
    // focusContent so focus lands in the new grid after layout.
    private fun filters(isSearch: Boolean) {
        CatalogFiltersDialog(activity, filter) { selected ->
            filter = selected
            saveFilter(); offset = 0; draw(isSearch); target.post { focusContent() }
        }.show()
    }

    // apply writes the preferences in the background.
    private fun saveFilter() = prefs.edit()
        .putInt("from", filter.from).putInt("to", filter.to)
        .putString("genre", filter.genre).putString("country", filter.country)
        .putInt("rating", filter.rating).putString("sort", filter.sort).apply()

    // Shared text factory: white text in sp units, 15 by default.
    private fun text(value: String, size: Int = 15) = TextView(activity).apply {
        text = value; textSize = size.toFloat(); setTextColor(TvTheme.WHITE)
    }

    private fun button(value: String, action: () -> Unit) = TvTheme.button(activity, value) { action() }
    private fun bg(color: Int) = TvTheme.surface(activity, color, 12)
}
