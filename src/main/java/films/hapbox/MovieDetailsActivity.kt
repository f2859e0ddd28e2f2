/*
 * Shows a TV-style detail page for one film. The page first draws from intent extras, then a
 * single background thread fetches the full record and, after that, the related titles; each
 * result is posted back to the UI thread. render rebuilds the whole view tree each time, carrying
 * over the scroll offset and the focused view's tag so the rebuild keeps the user's place. The
 * active flag, cleared in onStop, suppresses rebuilds while the page is hidden, and onRestart
 * renders the latest data again. Playback, episodes, filmography and the hub are opened as
 * separate activities.
 */
package films.hapbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors

private fun detailRailDp(a:Activity,v:Int) = TvTheme.dp(a,v)
/**
 * Builds the left rail: a back button at the top, a stretching spacer, then the brand mark pinned
 * to the bottom.
 */
fun detailRail(
    activity:Activity,
    back:()->Unit,
    home:()->Unit
):View = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(detailRailDp(activity,8),detailRailDp(activity,20),detailRailDp(activity,8),detailRailDp(activity,18))
    background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xC80A0F17.toInt(),0x000A0F17))
    listOf("back" to back).forEach { (icon,action)->
        addView(TvTheme.button(activity,"",icon) { action() }.apply{
            gravity = Gravity.CENTER
            setPadding(detailRailDp(activity,12),0,detailRailDp(activity,12),0)
            contentDescription = if(icon=="back")"Назад" else "На главную"
        }, LinearLayout.LayoutParams(detailRailDp(activity,44),detailRailDp(activity,44)).apply { bottomMargin = detailRailDp(activity,10) })
    }
    // A zero-height view with weight 1 absorbs the leftover height, which pushes the mark down to
    // the bottom edge.
    addView(View(activity), LinearLayout.LayoutParams(1,0,1f))
    addView(HapBoxMark(activity), LinearLayout.LayoutParams(detailRailDp(activity,30),detailRailDp(activity,30)))
}

class MovieDetailsActivity : Activity() {
    /**
     * One worker thread runs the detail fetch and the relation fetches one after another. It is
     * shut down in onDestroy.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val api = ZonaCatalog()
    private lateinit var images: DetailImages
    private lateinit var root: FrameLayout
    private lateinit var scroll: ScrollView
    private lateinit var body: LinearLayout
    private lateinit var play: Button
    private var favorite: Button? = null
    private var related: LinearLayout? = null
    /**
     * Latest detail. It starts as a placeholder built from extras and is replaced once the full
     * record parses; render, playLabel, updateFavorite and startPlayback all read it.
     */
    private var data: MovieDetailData? = null
    /**
     * Films resolved for the relation ids. It survives re-renders, so the shelves can be redrawn
     * without fetching again.
     */
    private var relatedFilms: List<Film> = emptyList()
    /**
     * Set once a relation fetch finishes, even a failed one. It tells render to draw the related
     * section from the stored results.
     */
    private var relationsLoaded: Boolean = false
    /**
     * False between onStop and onRestart. Background results still update state while it is false,
     * but they skip rendering.
     */
    private var active: Boolean = true
    private var renderVersion: Int = 0
    /**
     * Scroll offset captured in onStop. It is restored after onRestart and is also used by render
     * whenever no scroll view exists yet.
     */
    private var savedScroll: Int = 0

    private fun dp(value: Int) = TvTheme.dp(this, value)

    private fun text(value: String, size: Int = 14, color: Int = TvTheme.WHITE) =
        TvTheme.label(this, value, size, color)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        images = DetailImages(this)
        // Placeholder film built from the extras so the page can draw at once. Missing strings
        // become empty, the title falls back to a fixed label, and the year and rating fall back
        // to zero.
        val initial = Film(
            intent.getStringExtra("id").orEmpty(),
            intent.getStringExtra("title") ?: "Фильм",
            "",
            intent.getStringExtra("description").orEmpty(),
            "",
            TvTheme.SURFACE,
            intent.getIntExtra("year", 0),
            intent.getStringExtra("genre").orEmpty(),
            intent.getStringExtra("country").orEmpty(),
            intent.getDoubleExtra("rating", 0.0),
            intent.getStringExtra("poster").orEmpty(),
            true,
            intent.getBooleanExtra("serial", false),
        )
        data = MovieDetailData(initial)
        // Loading mode skips the about section and shows a loading note instead.
        render(data!!, loading = true)
        io.execute {
            // Fetching and parsing run off the UI thread. Any exception, including a JSONException
            // from parse, is captured in the Result.
            val result = runCatching { MovieDetailData.parse(api.movieRecord(initial.id), api) }
            runOnUiThread {
                // If the activity was destroyed while the request ran, nothing is updated.
                if (isDestroyed) return@runOnUiThread
                result.onSuccess {
                    data = it
                    // The parsed data is kept even while hidden, so onRestart can render it later.
                    HubStore(this).remember(it.film)
                    if (active) render(it)
                    // Relations are fetched even while hidden; their result is also kept for the
                    // next render.
                    loadRelations(it)
                }
                if (result.isFailure && active) {
                    // related is created by the first render, so it is set by this point. Retry
                    // recreates the activity, which repeats the whole load; a failure that arrives
                    // while the page is hidden shows nothing.
                    related!!.addView(text("Подробности временно недоступны. Можно начать просмотр или повторить загрузку.", 12, TvTheme.MUTED))
                    related!!.addView(
                        TvTheme.button(this, "Повторить") { recreate() },
                        LinearLayout.LayoutParams(dp(150), dp(44)),
                    )
                }
            }
        }
    }

    /**
     * Rebuilds the whole view hierarchy and replaces the content view. The focus tag and scroll
     * offset are read first, because the old views are discarded below.
     */
    private fun render(detail: MovieDetailData, loading: Boolean = false) {
        val focusedTag = currentFocus?.tag
        // On the first render the scroll view is uninitialized, so the offset saved in onStop is
        // used instead; it is zero at start.
        val previousScroll = if (::scroll.isInitialized) scroll.scrollY else savedScroll
        renderVersion++
        images.begin()
        root = FrameLayout(this).apply { setBackgroundColor(TvTheme.BACKGROUND) }
        scroll = ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            clipToPadding = false
        }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        scroll.addView(body)
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        val film = detail.film

        // Screen size in dp; for example, 1920 px at density 2 gives 960.
        val width = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
        val height = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
        val hero = FrameLayout(this).apply { setBackgroundColor(TvTheme.SURFACE) }
        hero.addView(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = null
        }.also { images.register(it, detail.backdrop.ifBlank { film.poster }, 1280) }, FrameLayout.LayoutParams(-1, -1))
        hero.addView(View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xf50a0f17.toInt(), 0xc80a0f17.toInt(), 0x080a0f17))
        }, FrameLayout.LayoutParams(-1, -1))
        hero.addView(View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x080a0f17, 0x220a0f17, 0xff0a0f17.toInt()))
        }, FrameLayout.LayoutParams(-1, -1))

        val copy = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(76), dp(24), dp(12), dp(42))
        }
        copy.addView(text("HAPBOX FILMS", 9, TvTheme.VIOLET).apply { letterSpacing = 0.18f }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        copy.addView(text(film.title, 34).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
        if (detail.original.isNotBlank() && detail.original != film.title) {
            copy.addView(text(detail.original, 14, 0xffc9d7e9.toInt()), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(7) })
        }
        // For example, 135 minutes gives 2 h 15 min. An unknown runtime of zero or less is left
        // out.
        val runtime = if (detail.minutes > 0) "${detail.minutes / 60} ч ${detail.minutes % 60} мин" else ""
        // Blank parts, a zero year and an unknown age are removed before joining, so no separator
        // stands without a neighbour.
        val factLine = listOf(film.year.takeIf { it > 0 }?.toString().orEmpty(), film.country, film.genre, runtime, detail.age?.let { "$it+" }.orEmpty())
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        copy.addView(
            text(factLine, 12, 0xffc7d5e8.toInt()).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) },
        )
        // For a series, shows the season and episode stored for this film id.
        if (film.serial) {
            val store = HubStore(this)
            copy.addView(text("Сезон ${store.season(film.id)} · Серия ${store.episode(film.id)}", 12, TvTheme.VIOLET), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
        copy.addView(
            text(film.description.ifBlank { "Описание появится после загрузки карточки." }, 13, 0xffd5e0ef.toInt()).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) },
        )
        val ratings = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        fun badge(value: Double, label: String, highlighted: Boolean = false) {
            // Zero, negative, NaN and infinite ratings are skipped, so a missing rating produces
            // no badge.
            if (value <= 0.0 || value.isNaN() || value.isInfinite()) return
            ratings.addView(
                text("${"%.1f".format(Locale.ROOT, value)}  $label", 11, if (highlighted) 0xff8db8ff.toInt() else TvTheme.WHITE).apply {
                    setPadding(dp(11), dp(7), dp(11), dp(7))
                    background = TvTheme.surface(this@MovieDetailsActivity, 0xc81f2a3b.toInt(), 8, 0x304b6486)
                },
                LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) },
            )
        }
        badge(detail.zonaRating, "Zona", true)
        badge(film.rating, "КиноПоиск")
        badge(detail.imdbRating, "IMDb")
        // The ratings row is added only when at least one badge passed the filter.
        if (ratings.childCount > 0) {
            copy.addView(ratings, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        }

        val actions = LinearLayout(this)
        play = TvTheme.button(this, playLabel(), "play", true) { startPlayback() }.apply {
            // The tag lets a later render find this button again and return focus to it.
            tag = "play"
            contentDescription = "Начать или продолжить просмотр"
        }
        actions.addView(play, LinearLayout.LayoutParams(dp(202), dp(44)).apply { rightMargin = dp(12) })
        if (film.serial) {
            actions.addView(TvTheme.button(this, "Сезоны и серии", "series") {
                startActivity(Intent(this, SeriesEpisodesActivity::class.java).putExtra("film_id", film.id).putExtra("film_title", film.title))
            }, LinearLayout.LayoutParams(dp(180), dp(44)).apply { rightMargin = dp(12) })
        }
        // Toggles the stored favorite, then relabels this button from the new state.
        favorite = TvTheme.button(this, "В избранное", "favorite") {
            HubStore(this).toggle(film.id)
            updateFavorite()
        }.apply {
            tag = "favorite"
        }.also {
            actions.addView(it, LinearLayout.LayoutParams(dp(176), dp(44)))
        }
        // Sets the first label from the stored state, since the button was just created.
        updateFavorite()
        copy.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(24) })
        if (loading) copy.addView(text("Загрузка подробностей…", 11, TvTheme.MUTED), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        // Text block width: 88% of the screen width for a series and 68% otherwise. For example, a
        // 960 dp screen gives 844 or 652 dp.
        hero.addView(copy, FrameLayout.LayoutParams(dp((width * if (film.serial) 0.88f else 0.68f).toInt()), -2, Gravity.BOTTOM or Gravity.START))
        // Hero height is the screen height in dp clamped to 420..650; for example, 540 stays 540
        // and 1080 becomes 650.
        body.addView(hero, LinearLayout.LayoutParams(-1, dp(height.coerceIn(420, 650))))

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(76), dp(12), dp(28), dp(36))
        }
        body.addView(content)
        if (!loading) {
            heading(content, "О фильме")
            // Only dates that parse are listed. If neither date parses, the joined text is blank
            // and info omits the row.
            val premiere = listOfNotNull(
                date(detail.premiereWorld)?.let { "$it — в мире" },
                date(detail.premiereRussia)?.let { "$it — в России" },
            )
            info(content, "Премьера", premiere.joinToString("; "))
            info(content, "Жанры", film.genre)
            info(content, "Страны", film.country)
            // Blank names are removed and duplicates merged, so an original title equal to the
            // title appears once.
            info(content, "Полное название", listOf(film.title, detail.original).filter { it.isNotBlank() }.distinct().joinToString("\n"))
            // People with role 1 are listed under the director label and role 3 under the
            // screenplay label, each in ascending order.
            peopleLine(content, "Режиссёр", detail.people.filter { it.role == 1 }.sortedBy { it.order })
            peopleLine(content, "Сценарий", detail.people.filter { it.role == 3 }.sortedBy { it.order })
            content.addView(text(film.description.ifBlank { "Описание отсутствует" }, 14, 0xffd5e0ef.toInt()).apply {
                // The tag lets focus come back to the synopsis after a rebuild.
                tag = "synopsis"
                setPadding(dp(18), dp(16), dp(18), dp(16))
                background = TvTheme.surface(this@MovieDetailsActivity, TvTheme.SURFACE, 12, TvTheme.CARD)
                isFocusable = true
                isFocusableInTouchMode = true
                contentDescription = "Полное описание фильма"
                onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
                    view.background = TvTheme.surface(this@MovieDetailsActivity, TvTheme.SURFACE, 12, if (focused) TvTheme.BLUE else TvTheme.CARD)
                }
            }, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(16)
                bottomMargin = dp(10)
            })
            // Actors are role 4, deduplicated by id and capped at the first 24 in order.
            actors(content, detail.people.filter { it.role == 4 }.sortedBy { it.order }.distinctBy { it.id }.take(24))
        }
        // related is recreated on every render, so later relation results are drawn into the
        // current tree.
        related = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            content.addView(this)
        }
        // When relations arrived earlier, for example before a rebuild in onRestart, they are
        // redrawn from relatedFilms without another fetch.
        if (relationsLoaded) renderRelations(detail)
        root.addView(detailRail(this, { finish() }, { goHome() }), FrameLayout.LayoutParams(dp(64), -1, Gravity.START))
        setContentView(root)
        // Scrolling can bring new image views into sight, so loading is triggered on every scroll
        // change.
        scroll.viewTreeObserver.addOnScrollChangedListener { images.loadVisible() }
        // Posted so that layout has run before scrolling and focusing. It is skipped if the page
        // was stopped or destroyed in the meantime.
        root.post {
            if (!active || isDestroyed) return@post
            scroll.scrollTo(0, previousScroll)
            // Looks up a view with the old focus tag in the new tree. Play gets focus only when no
            // such view exists and the page sits at the top.
            val restoredFocus = focusedTag?.let { root.findViewWithTag<View>(it) }
            when {
                restoredFocus != null -> restoredFocus.requestFocus()
                previousScroll == 0 -> play.requestFocus()
            }
            images.loadVisible()
        }
    }

    /**
     * Shows the continue label only when resume is enabled and a positive position is stored for
     * this film.
     */
    private fun playLabel(): String {
        val film = data?.film ?: return "Начать просмотр"
        return if (HubStore(this).resume() && HubStore(this).position(film.id) > 0) "Продолжить" else "Начать просмотр"
    }

    private fun updateFavorite() {
        // favorite is null before the first render; either guard turns the call into a no-op.
        val button = favorite ?: return
        val film = data?.film ?: return
        val favoriteEnabled = HubStore(this).favorite(film.id)
        button.text = if (favoriteEnabled) "В избранном" else "В избранное"
        button.contentDescription = if (favoriteEnabled) "Убрать из избранного" else "Добавить в избранное"
    }

    /**
     * Records the film, then opens MainActivity with the film's id, title and series flag, plus
     * auto_source set to true. The resume position sent is zero when resume is disabled.
     */
    private fun startPlayback() {
        val film = data?.film ?: return
        HubStore(this).remember(film)
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("film_id", film.id)
                .putExtra("film_title", film.title)
                .putExtra("film_serial", film.serial)
                .putExtra("auto_source", true)
                .putExtra("resume_position", if (HubStore(this).resume()) HubStore(this).position(film.id) else 0L),
        )
    }

    /**
     * Reads the first ten characters as an ISO date and formats it with a Russian month name; for
     * example, 2010-07-16T00:00 becomes 16 July 2010 with the month in Russian. Null, blank or
     * unparsable input returns null, because runCatching absorbs the exception.
     */
    private fun date(value: String?): String? =
        runCatching {
            LocalDate.parse(value!!.take(10)).format(
                DateTimeFormatter.ofPattern("d MMMM uuuu", Locale.forLanguageTag("ru"))
            )
        }.getOrNull()

    private fun heading(parent: LinearLayout, title: String) {
        parent.addView(text(title, 20).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(22)
            bottomMargin = dp(14)
        })
    }

    /**
     * Null or blank values add no row at all.
     */
    private fun info(parent: LinearLayout, label: String, value: String?) {
        if (value.isNullOrBlank()) return
        parent.addView(LinearLayout(this).apply {
            addView(text(label, 12, TvTheme.MUTED), LinearLayout.LayoutParams(dp(115), -2).apply { rightMargin = dp(12) })
            addView(text(value, 13), LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
    }

    /**
     * Adds a labelled row with one button per person, deduplicated by id, inside a horizontal
     * scroller. An empty list adds nothing.
     */
    private fun peopleLine(parent: LinearLayout, label: String, people: List<MoviePerson>) {
        if (people.isEmpty()) return
        parent.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(label, 12, TvTheme.MUTED), LinearLayout.LayoutParams(dp(115), -2).apply { rightMargin = dp(12) })
            addView(HorizontalScrollView(this@MovieDetailsActivity).apply {
                isHorizontalScrollBarEnabled = false
                addView(LinearLayout(this@MovieDetailsActivity).apply {
                    people.distinctBy { it.id }.forEach { person ->
                        addView(TvTheme.button(this@MovieDetailsActivity, person.name) { this@MovieDetailsActivity.person(person) }, LinearLayout.LayoutParams(-2, dp(36)).apply { rightMargin = dp(8) })
                    }
                })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    }

    /**
     * Adds a heading and a horizontal strip of focusable actor cards, each with a photo and a
     * name. An empty list adds neither.
     */
    private fun actors(parent: LinearLayout, people: List<MoviePerson>) {
        if (people.isEmpty()) return
        heading(parent, "Актёры")
        parent.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(this@MovieDetailsActivity).apply {
                people.forEach { person ->
                    addView(LinearLayout(this@MovieDetailsActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(3), dp(3), dp(3), dp(3))
                        // A unique tag per actor lets a rebuild restore focus to the same card.
                        tag = "person:${person.id}"
                        background = TvTheme.surface(this@MovieDetailsActivity, TvTheme.SURFACE, 10)
                        isFocusable = true
                        isFocusableInTouchMode = true
                        isClickable = true
                        contentDescription = person.name
                        // A touch-down moves focus to the card. Returning false lets the normal
                        // click handling still run.
                        setOnTouchListener { view, event ->
                            if (event.actionMasked == MotionEvent.ACTION_DOWN) view.requestFocus()
                            false
                        }
                        setOnClickListener { this@MovieDetailsActivity.person(person) }
                        onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
                            view.background = TvTheme.surface(
                                this@MovieDetailsActivity,
                                TvTheme.SURFACE,
                                10,
                                if (focused) TvTheme.BLUE else 0,
                            )
                        }
                        addView(ImageView(this@MovieDetailsActivity).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            background = TvTheme.surface(this@MovieDetailsActivity, TvTheme.CARD, 8)
                            clipToOutline = true
                        }.also { images.register(it, person.photo, 240) }, LinearLayout.LayoutParams(-1, dp(138)))
                        addView(text(person.name, 12).apply {
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.END
                            setPadding(dp(4), dp(6), dp(4), 0)
                        }, LinearLayout.LayoutParams(-1, dp(40)))
                    }, LinearLayout.LayoutParams(dp(105), dp(186)).apply { rightMargin = dp(12) })
                }
            })
        })
    }

    private fun person(person: MoviePerson) {
        startActivity(
            Intent(this, FilmographyActivity::class.java)
                .putExtra("person_id", person.id)
                .putExtra("person_name", person.name),
        )
    }

    /**
     * Fetches films for the relation ids on the worker thread and redraws the related section on
     * the UI thread.
     */
    private fun loadRelations(detail: MovieDetailData) {
        io.execute {
            // Relations of kind 0 go last, each group ordered by its position
            val ids = detail.relations
                .sortedWith(compareBy<MovieRelation> { if (it.kind == 0) 1 else 0 }.thenBy { it.order })
                .asSequence()
                .map { it.id }
                .distinct()
                .take(56)
                .toList()
            // The ids come sorted with kind 0 last, deduplicated and cut to 56. A failed request
            // turns into an empty list, which renderRelations shows as unavailable.
            val result = runCatching { api.moviesByIds(ids) }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // Marked loaded even after a failure, so the retry message is drawn.
                relationsLoaded = true
                relatedFilms = result.getOrDefault(emptyList())
                if (active) renderRelations(detail)
            }
        }
    }

    /**
     * Clears and refills the related container from relatedFilms, grouping relations by kind into
     * versions (kind 2 and above), sequels (kind 1) and similar titles (kind 0).
     */
    private fun renderRelations(detail: MovieDetailData) {
        val parent = related ?: return
        parent.removeAllViews()
        val byId = relatedFilms.associateBy { it.id }
        // Keeps relations of the requested kind in order, then drops those whose film did not
        // resolve or that repeat an id.
        fun section(relation: Int) = detail.relations
            .filter { if (relation == 2) it.kind >= 2 else it.kind == relation }
            .sortedBy { it.order }
            .mapNotNull { byId[it.id] }
            .distinctBy { it.id }
        val versions = section(2).sortedBy { it.year }
        // The current film is added to the sequels list, so the shelf appears only when another
        // film joins it. For example, two sequels plus this film give three cards sorted by year,
        // then title.
        val sequels = (section(1) + detail.film).distinctBy { it.id }.sortedWith(compareBy<Film> { it.year }.thenBy { it.title })
        val similar = section(0)
        movieShelf(parent, "Версии", versions)
        if (sequels.size > 1) movieShelf(parent, "Сиквелы и приквелы", sequels)
        movieShelf(parent, "Рекомендуем посмотреть", similar.take(18))
        // Shows retry when relations exist but no film resolved, which includes a failed request.
        // Retry calls loadRelations again.
        if (detail.relations.isNotEmpty() && relatedFilms.isEmpty()) {
            parent.addView(text("Связанные фильмы временно недоступны", 12, TvTheme.MUTED))
            parent.addView(
                TvTheme.button(this, "Повторить") { loadRelations(detail) },
                LinearLayout.LayoutParams(dp(150), dp(44)),
            )
        }
        // Scrolls back to the top and returns focus to the play button.
        parent.addView(TvTheme.button(this, "Вернуться наверх", "up") { scroll.smoothScrollTo(0, 0); play.requestFocus() }, LinearLayout.LayoutParams(dp(230), dp(44)).apply {
            topMargin = dp(28)
            gravity = Gravity.CENTER_HORIZONTAL
        })
        // Posted so that image loading runs after the new shelves are laid out.
        parent.post { images.loadVisible() }
    }

    /**
     * Adds a heading and at most 18 poster cards; an empty list adds nothing. Clicking a card
     * opens another detail page on top of this one.
     */
    private fun movieShelf(parent: LinearLayout, title: String, films: List<Film>) {
        if (films.isEmpty()) return
        heading(parent, title)
        parent.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(this@MovieDetailsActivity).apply {
                films.take(18).forEach { film ->
                    addView(LinearLayout(this@MovieDetailsActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(3), dp(3), dp(3), dp(3))
                        // The film id serves as the tag, so focus can be restored to the same card
                        // after a rebuild.
                        tag = film.id
                        isFocusable = true
                        isFocusableInTouchMode = true
                        isClickable = true
                        contentDescription = film.title
                        background = TvTheme.surface(this@MovieDetailsActivity, TvTheme.SURFACE, 10)
                        setOnTouchListener { view, event ->
                            if (event.actionMasked == MotionEvent.ACTION_DOWN) view.requestFocus()
                            false
                        }
                        setOnClickListener { startActivity(MovieDetailsActivity.intent(this@MovieDetailsActivity, film)) }
                        onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
                            view.background = TvTheme.surface(this@MovieDetailsActivity, TvTheme.SURFACE, 10, if (focused) TvTheme.BLUE else 0)
                        }
                        addView(ImageView(this@MovieDetailsActivity).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            background = TvTheme.surface(this@MovieDetailsActivity, TvTheme.CARD, 8)
                            clipToOutline = true
                        }.also { images.register(it, film.poster) }, LinearLayout.LayoutParams(-1, dp(172)))
                        // The rating is shown only when positive; for example, 7.5 and 2010 give ★
                        // 7.5 followed by 2010.
                        addView(text((if (film.rating > 0) "★ ${film.rating}  " else "") + film.year, 10, TvTheme.MUTED).apply { setPadding(dp(5), dp(6), 0, 0) }, LinearLayout.LayoutParams(-1, dp(22)))
                        addView(text(film.title, 12).apply {
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.END
                            setPadding(dp(5), dp(3), dp(5), 0)
                        }, LinearLayout.LayoutParams(-1, dp(38)))
                    }, LinearLayout.LayoutParams(dp(124), dp(238)).apply { rightMargin = dp(12) })
                }
            })
        })
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP returns to a hub already in the task by closing the activities above
     * it. If no hub is running, a new one starts.
     */
    private fun goHome() {
        startActivity(Intent(this, HubActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * Saves the scroll offset and marks the page inactive, so background results stop rebuilding
     * views.
     */
    override fun onStop() {
        savedScroll = if (::scroll.isInitialized) scroll.scrollY else 0
        active = false
        images.pause()
        super.onStop()
    }

    /**
     * Rebuilds from the latest data, which may have arrived while the page was hidden, then
     * restores the saved offset again after layout.
     */
    override fun onRestart() {
        super.onRestart()
        active = true
        data?.let { render(it) }
        scroll.post { scroll.scrollTo(0, savedScroll) }
    }

    /**
     * shutdownNow interrupts any running fetch. Callbacks that were already posted check
     * isDestroyed before touching views.
     */
    override fun onDestroy() {
        images.close()
        io.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * Puts into extras every field that onCreate reads, so the new page can draw before its
         * fetch completes.
         */
        fun intent(context: Context, film: Film): Intent = Intent(context, MovieDetailsActivity::class.java)
            .putExtra("id", film.id)
            .putExtra("title", film.title)
            .putExtra("description", film.description)
            .putExtra("poster", film.poster)
            .putExtra("year", film.year)
            .putExtra("genre", film.genre)
            .putExtra("country", film.country)
            .putExtra("rating", film.rating)
            .putExtra("serial", film.serial)
    }
}
