/*
 * Builds the player's view tree in code: a full-screen SurfaceView, a bottom bar with title,
 * status and transport buttons, a centered failure panel and a right-side source list, with the
 * panels shown and hidden by visibility. Buttons call back into MainActivity (seekBy, retry,
 * choose) or change the player directly. attach() binds each new ExoPlayer to the surface and
 * keeps the play/pause icon in step with it. MainActivity drives the rest through setStatus,
 * showFailure and hideFailure.
 */
package films.hapbox

import android.graphics.Color
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * The player's screen: the video, title and status line, rewind, play/pause and forward, the list
 * of sources for an explicit choice, and the failure panel.
 */
internal class PlayerControls(private val activity: MainActivity, title: String) {
    private val surface = SurfaceView(activity)
    private val status = TvTheme.label(activity, "", 13, TvTheme.MUTED)
    /**
     * Acts on whatever player MainActivity holds at click time, and does nothing when there is
     * none.
     */
    private val playPause = transport("play") { activity.player?.let { it.playWhenReady = !it.playWhenReady } }
    private val failureText = TvTheme.label(activity, "", 15)
    /**
     * sourceIndex is -1 before any start(), so it is raised to 0.
     */
    private val retry = TvTheme.button(activity, "Повторить") { activity.retry(activity.sourceIndex.coerceAtLeast(0)) }
    private val another = TvTheme.button(activity, "Другой источник", "sources") { showSources() }
    private val failure = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(24), dp(20), dp(24), dp(20))
        background = TvTheme.surface(activity, TvTheme.SURFACE, 14, TvTheme.CARD)
        visibility = View.GONE
        addView(failureText, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(16) })
        addView(LinearLayout(activity).apply {
            addView(retry, LinearLayout.LayoutParams(dp(160), dp(44)).apply { rightMargin = dp(12) })
            addView(another, LinearLayout.LayoutParams(dp(210), dp(44)))
        })
    }
    /**
     * Refilled by showSources() each time the panel opens.
     */
    private val sources = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val sourcePanel = ScrollView(activity).apply {
        background = TvTheme.surface(activity, TvTheme.SURFACE, 14, TvTheme.CARD)
        setPadding(dp(16), dp(16), dp(16), dp(16))
        visibility = View.GONE
        addView(sources)
    }
    val root = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }

    private fun dp(value: Int) = TvTheme.dp(activity, value)

    /**
     * Children are stacked back to front: the surface first, then the bar, the failure panel and
     * the source panel, so the panels draw over the video.
     */
    init {
        root.addView(surface, FrameLayout.LayoutParams(-1, -1))
        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(16), dp(48), dp(24))
            setBackgroundColor(0xB30A0F17.toInt())
        }
        bar.addView(TvTheme.label(activity, title, 22))
        bar.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); bottomMargin = dp(12) })
        val buttons = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        listOf(transport("rewind") { activity.seekBy(-5_000) }, playPause, transport("forward") { activity.seekBy(5_000) }).forEach {
            buttons.addView(it, LinearLayout.LayoutParams(dp(64), dp(64)).apply { rightMargin = dp(12) })
        }
        buttons.addView(TvTheme.button(activity, "Источники", "sources") { showSources() }, LinearLayout.LayoutParams(dp(170), dp(44)))
        bar.addView(buttons)
        root.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        root.addView(failure, FrameLayout.LayoutParams(dp(560), -2, Gravity.CENTER))
        root.addView(sourcePanel, FrameLayout.LayoutParams(dp(560), -1, Gravity.END))
    }

    /**
     * Builds a round transport button. Each focus change replaces the background with a new
     * drawable, highlighted with an outline while focused and plain otherwise.
     */
    private fun transport(kind: String, action: () -> Unit) = TransportButton(activity, kind).apply {
        background = TvTheme.surface(activity, TvTheme.CARD, 32)
        contentDescription = kind
        setOnClickListener { action() }
        setOnFocusChangeListener { view, focused ->
            view.background = TvTheme.surface(activity, if (focused) 0xFF17417A.toInt() else TvTheme.CARD, 32, if (focused) 0xFF8BB8FF.toInt() else 0)
        }
    }

    /**
     * Called for each new player. The icon shows pause while playing or while playWhenReady is
     * set, so a player buffering toward playback also shows pause. Focus starts on play/pause.
     */
    fun attach(player: ExoPlayer) {
        player.setVideoSurfaceView(surface)
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playPause.kind = if (isPlaying || player.playWhenReady) "pause" else "play"
                playPause.invalidate()
            }
        })
        playPause.requestFocus()
    }

    fun setStatus(text: String) {
        status.text = text
    }

    // A codec failure is not helped by retrying the same source, only by another one.
    fun showFailure(message: String, codec: Boolean) {
        failureText.text = message
        // Retry is hidden for codec failures. The other-source button appears only when there is
        // more than one source.
        retry.visibility = if (codec) View.GONE else View.VISIBLE
        another.visibility = if (activity.variants.size > 1) View.VISIBLE else View.GONE
        failure.visibility = View.VISIBLE
        status.text = message
        (if (codec || another.visibility == View.VISIBLE) another else retry).requestFocus()
    }

    fun hideFailure() {
        failure.visibility = View.GONE
    }

    // Sources that failed a moment ago go last, the rest by seeds.
    private fun showSources() {
        // A fresh HubStore is created each time the list opens.
        val store = HubStore(activity)
        val order = activity.variants.indices.sortedWith(
            VariantSeedsComparator(compareBy { store.sourceFailedRecently(activity.variants[it]) }, activity),
        )
        sources.removeAllViews()
        sources.addView(TvTheme.label(activity, "Источники", 20), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        order.forEach { index ->
            val source = activity.variants[index]
            // Blank parts are dropped and the current source gets a trailing ▶. For example,
            // "1080p", an empty voice and 12 seeds give "1080p · <format> · сидов: 12".
            val label = listOf(source.quality, source.formatLabel(), source.voice, "сидов: ${source.seeds}")
                .filter { it.isNotBlank() }.joinToString(" · ") + if (index == activity.sourceIndex) "  ▶" else ""
            sources.addView(TvTheme.button(activity, label) {
                // The panel is hidden before choose() restarts playback.
                sourcePanel.visibility = View.GONE
                activity.choose(index)
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
        failure.visibility = View.GONE
        sourcePanel.visibility = View.VISIBLE
        // Child 0 is the heading, so child 1 is the first source button. getChildAt gives null
        // when the list is empty.
        sources.getChildAt(1)?.requestFocus()
    }
}
