/*
 * Runs one playback screen. onCreate builds the source list from the Intent, from a lone
 * source_uri, or from a ZonaCatalog lookup on the worker thread, then start() opens one entry by
 * index. start() bumps generation, releases the previous player and session, and runs prepare() on
 * the single worker thread; the result is posted to the main thread and dropped if generation has
 * moved on. play() builds ExoPlayer over the result. Failures and stalls go through
 * recoverSource(), which starts the next untried index. Progress goes to HubStore per film, or per
 * episode for series.
 */
package films.hapbox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import films.hapbox.media.PlaybackSource
import films.hapbox.media.PlaybackSourceFactory
import films.hapbox.media.SourceRequest
import films.hapbox.media.SourceResolver
import films.hapbox.torrent.EpisodeKey
import films.hapbox.torrent.EpisodeSequence
import films.hapbox.torrent.TorrentStreamingEngine
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The player: takes the sources handed in or asks the catalog for them, opens one (an HTTP(S)
 * video directly, a magnet or a .torrent through NativeTorrentSession) and plays it in ExoPlayer,
 * moving on to the next source when one fails.
 */
class MainActivity : Activity() {
    /**
     * Set first in onDestroy. Posted callbacks check it before touching views or state.
     */
    @Volatile var destroyed = false
    var player: ExoPlayer? = null
    @Volatile var session: NativeTorrentSession? = null
    @Volatile var engine: TorrentStreamingEngine? = null
    /**
     * Incremented by each start(). Work begun under an older value is discarded when it reports
     * back, and its progress text is ignored.
     */
    @Volatile var generation = 0
    var telemetryTick = 0
    var statsPending = false
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    val main = Handler(Looper.getMainLooper())
    internal var controls: PlayerControls? = null
    /**
     * True for a plain network source. checkStall() ignores such sources, and play() gives them no
     * network monitor.
     */
    var networkPlayback = false
    /**
     * Cleared by each start(). start() copies the old player's position into resumeAt only when
     * this is true, so a source that never rendered keeps the earlier resume point.
     */
    var hasRendered = false
    var variants: List<FilmSource> = emptyList()
    var sourceIndex = -1
    var filmId = ""
    /**
     * Elapsed-realtime stamps read by checkStall(). selectedAt is 0 until play() runs, blockedAt
     * marks when the current buffering began to count, and lastUsefulAt marks the last progress.
     */
    var lastUsefulAt = 0L
    var blockedAt = 0L
    var selectedAt = 0L

    private lateinit var store: HubStore
    private lateinit var title: String
    private var episode: EpisodeKey? = null
    private var resumeAt = 0L
    /**
     * Starts at -1 so the first health report always counts as new data.
     */
    private var lastBytes = -1L
    /**
     * Indices started since the last retry(). recoverSource() picks only indices outside this set,
     * so each source is tried once per round.
     */
    private val tried = mutableSetOf<Int>()
    // A session still fetching metadata, so that leaving it can cancel the wait.
    @Volatile private var pending: NativeTorrentSession? = null
    private var monitor: TorrentNetworkMonitor? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        store = HubStore(this)
        filmId = intent.getStringExtra("film_id").orEmpty()
        title = intent.getStringExtra("film_title") ?: "Видео"
        val serial = intent.getBooleanExtra("film_serial", false)
        // Series take the episode from the Intent, defaulting to the one stored for the film.
        if (serial) {
            episode = EpisodeKey(
                intent.getIntExtra("episode_season", store.season(filmId)),
                intent.getIntExtra("episode_number", store.episode(filmId)),
            )
        }
        // The resume point is 0 when resuming is off. Otherwise a series uses the episode's stored
        // position and a film uses the position sent by the launcher.
        resumeAt = when {
            !store.resume() -> 0L
            episode != null -> store.episodePosition(filmId, episode!!)
            else -> intent.getLongExtra("resume_position", 0L)
        }
        val heading = episode?.let { "$title · Сезон ${it.season} · Серия ${it.episode}" } ?: title
        controls = PlayerControls(this, heading).also { setContentView(it.root) }
        main.post(TelemetryTicker(this))

        // The transferred list wins. A lone source_uri becomes a one-entry list with a "link:" id.
        variants = SourceVariantTransfer.take(this, intent)
        val uri = intent.getStringExtra("source_uri")
        if (variants.isEmpty() && uri != null) variants = listOf(FilmSource("link:$uri", uri, "Источник", "Своя ссылка"))
        if (variants.isNotEmpty()) {
            // The start index is source_index when that is valid, otherwise the entry whose uri
            // equals source_uri. If none matches, indexOfFirst gives -1, which coerceAtLeast
            // raises to 0.
            start(intent.getIntExtra("source_index", -1).takeIf { it in variants.indices }
                ?: variants.indexOfFirst { it.uri == uri }.coerceAtLeast(0))
        } else if (intent.getBooleanExtra("auto_source", false)) {
            controls?.setStatus("Ищем источники…")
            val film = Film(filmId, title, "", "", "", 0, remote = true, serial = serial)
            // The catalog lookup runs on worker, and its outcome is posted back and ignored if the
            // activity was destroyed meanwhile.
            worker.execute {
                val result = runCatching { ZonaCatalog().sources(film, episode) }
                main.post {
                    if (destroyed) return@post
                    result.onSuccess { found ->
                        variants = autoOrder(found)
                        if (variants.isEmpty()) controls?.showFailure("Источники для просмотра не найдены", false) else start(0)
                    }.onFailure { controls?.showFailure("Не удалось получить источники: ${it.message}", false) }
                }
            }
        } else {
            controls?.showFailure("Нет источника для просмотра", false)
        }
    }

    // The remembered or requested source first, then preferred quality, plain formats and seeds;
    // sources that failed a moment ago go last.
    private fun autoOrder(sources: List<FilmSource>): List<FilmSource> {
        val first = intent.getStringExtra("requested_source_id") ?: store.selectedSource(filmId)
        // The comparators order IndexedValue entries. The sortedBy after them is stable, so each
        // of its three groups keeps the comparator order. Example: [A failed recently, B, C whose
        // id is first] ends as C, B, A.
        val order = SeedsDescendingComparator(FormatPriorityComparator(PreferredQualityComparator(store.preferredQuality(filmId))))
        return sources.withIndex().sortedWith(order).map { it.value }
            .sortedBy { if (it.id == first) 0 else if (store.sourceFailedRecently(it)) 2 else 1 }
    }

    /**
     * Captures the playing position only if the old player rendered, then releases everything. The
     * new gen is captured by the worker task and by the progress callback.
     */
    private fun start(index: Int) {
        player?.let { if (hasRendered) resumeAt = it.currentPosition }
        release()
        val gen = ++generation
        sourceIndex = index
        tried += index
        selectedAt = 0L
        hasRendered = false
        networkPlayback = false
        lastBytes = -1L
        val source = variants[index]
        controls?.setStatus("Подключаемся к источнику: ${source.quality} · ${source.voice}")
        worker.execute {
            val result = runCatching { prepare(source, gen) }
            // Cleared on worker whether prepare succeeded or failed, so a later release() no
            // longer cancels this session's metadata wait.
            pending = null
            main.post {
                val opened = result.getOrNull()
                // A stale or destroyed result still owns its session and engine. They are closed
                // on worker, not on the main thread.
                if (destroyed || gen != generation) {
                    worker.execute { opened?.second?.close(); opened?.third?.close() }
                    return@post
                }
                result.onSuccess { (playback, session, selected) ->
                    this.session = session
                    engine = selected
                    play(playback)
                }.onFailure {
                    val message = it.message ?: it.javaClass.simpleName
                    // A failure moves on to the next untried source, and the failure panel appears
                    // only when none are left.
                    if (!recoverSource(message)) controls?.showFailure(message, false)
                }
            }
        }
    }

    // Runs on worker: every native call of opening a source happens here.
    private fun prepare(source: FilmSource, gen: Int): Triple<PlaybackSource, NativeTorrentSession?, TorrentStreamingEngine?> {
        val request = SourceResolver.resolve(source.uri)
        val torrentFile = request is SourceRequest.Network &&
            (filmId.startsWith("zona:") || source.uri.substringBefore('?').endsWith(".torrent", true))
        if (request is SourceRequest.Network && !torrentFile) return Triple(request.source, null, null)
        // Each session gets a fresh random directory under cacheDir. Its progress text is posted
        // to main and shown only while gen is still current.
        val session = NativeTorrentSession(
            File(cacheDir, "torrent-sessions/${UUID.randomUUID()}"),
            tcpOnly = TvPerformanceProfile.tcpOnly(this),
            diskBudgetBytes = TvPerformanceProfile.requestedDisk(this),
            networkContext = this,
            progress = { text -> main.post { if (gen == generation) controls?.setStatus(text) } },
        )
        // Published before the metadata or download step, so release() on main can cancel the
        // wait.
        pending = session
        try {
            val entries = if (request is SourceRequest.Magnet) {
                session.magnet(request.uri, metadataFallback = { CatalogTorrentMetadata.fetch(request.uri) })
            } else {
                // The .torrent file is fetched with a 4 MiB cap. download() throws on any status
                // but 200 or on a larger body.
                session.load(download(source.uri, 4 * 1024 * 1024))
            }
            val key = episode
            // A series takes the file EpisodeGuide matches for the episode. A film takes the
            // largest entry marked as video.
            val entry = if (key != null) {
                EpisodeGuide.match(entries, source, key) ?: throw IOException("В раздаче нет серии $key")
            } else {
                entries.filter { it.video }.maxByOrNull { it.size } ?: throw IOException("В раздаче нет видеофайла")
            }
            val selected = session.select(entry.index)
            return Triple(PlaybackSource.Torrent(selected, source.quality, entry.path), session, selected)
        } catch (failure: Throwable) {
            // The caller receives the session only on success, so any failure has to close it
            // here.
            session.close()
            throw failure
        }
    }

    private fun play(source: PlaybackSource) {
        networkPlayback = source is PlaybackSource.Network
        // With time not prioritized over size, reaching the byte target from TvPerformanceProfile
        // stops loading even before the time thresholds are met.
        val buffer = TvPerformanceProfile.playerBuffer(this)
        val loadControl = DefaultLoadControl.Builder()
            .setTargetBufferBytes(buffer)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
        val exo = ExoPlayer.Builder(this, TvRenderersFactory(this)).setLoadControl(loadControl).build()
        player = exo
        exo.addListener(PlayerStateListener(this, exo))
        exo.addAnalyticsListener(PlaybackLogListener())
        exo.setMediaSource(PlaybackSourceFactory(this).create(source))
        // The seek is set before prepare(), so loading begins at the resume point.
        if (resumeAt > 0) exo.seekTo(resumeAt)
        controls?.attach(exo)
        exo.prepare()
        exo.playWhenReady = true
        // All three stamps start at this moment, so both windows in checkStall() count from here.
        selectedAt = SystemClock.elapsedRealtime()
        lastUsefulAt = selectedAt
        blockedAt = selectedAt
        // Only torrent playback gets a monitor. It reads session through a lambda, so it always
        // sees the field's current value.
        if (!networkPlayback) monitor = TorrentNetworkMonitor(this) { session }
    }

    // Stops the current source: the player here, the engine and session on worker.
    private fun release() {
        // Cancels the metadata wait of a session that prepare() may still be opening on worker.
        pending?.cancelMetadata()
        monitor?.close()
        monitor = null
        val oldEngine = engine
        val oldSession = session
        // Reads are cancelled before the player is released. The locals keep the old engine and
        // session for the worker task after the fields are cleared.
        oldEngine?.cancelReads()
        // saveProgress() returns early when player is null, so it has to run before the field is
        // cleared.
        player?.let { saveProgress(); it.release() }
        player = null
        engine = null
        session = null
        if (oldEngine != null || oldSession != null) worker.execute { runCatching { oldEngine?.close() }; oldSession?.close() }
    }

    fun saveProgress() {
        val current = player ?: return
        // A film watched to the end starts from the beginning next time.
        val position = if (current.playbackState == Player.STATE_ENDED) 0L else current.currentPosition
        val key = episode
        // Series save under the episode key, films under the film id.
        if (key != null) store.saveEpisode(filmId, key, position) else store.save(filmId, position)
    }

    fun observeHealth(health: NativeTorrentSession.TransferHealth) {
        // Only a rise in the byte count moves lastUsefulAt. Repeated equal counts leave it alone,
        // so checkStall() sees no progress.
        if (health.bytes > lastBytes) {
            lastBytes = health.bytes
            lastUsefulAt = SystemClock.elapsedRealtime()
        }
    }

    // A torrent that has kept the player buffering for a minute with no new data for half a
    // minute is given up for the next source.
    fun checkStall() {
        val current = player ?: return
        val now = SystemClock.elapsedRealtime()
        // Any state other than buffering resets blockedAt, so the minute counts only unbroken
        // buffering. Actual playing also counts as useful progress.
        if (current.playbackState != Player.STATE_BUFFERING) {
            blockedAt = now
            if (current.isPlaying) lastUsefulAt = now
            return
        }
        // Network sources, and a source whose player has not been built yet, are never given up
        // here.
        if (networkPlayback || selectedAt == 0L) return
        // Example: buffering for 70 s with new bytes last seen 35 s ago gives up the source.
        // Buffering for 70 s with bytes 10 s ago does not.
        if (now - blockedAt >= 60_000 && now - lastUsefulAt >= 30_000) {
            val message = "Источник перестал отдавать данные"
            if (!recoverSource(message)) controls?.showFailure(message, false)
        }
    }

    fun updateScreenAwake() {
        if (player?.isPlaying == true) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun playNextEpisode() {
        // Nothing happens when EpisodeSequence finds no key after the current one among those
        // EpisodeGuide reads from the sources.
        val next = EpisodeSequence.next(episode, EpisodeGuide.keys(variants)) ?: return
        // A fresh player for the next episode searches for sources again through auto_source, and
        // this one finishes.
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("film_id", filmId).putExtra("film_title", title)
                .putExtra("film_serial", true).putExtra("auto_source", true)
                .putExtra("episode_season", next.season).putExtra("episode_number", next.episode),
        )
        finish()
    }

    /**
     * Marks the current source as failed in the store, then starts the lowest index not yet tried.
     * Example: with 3 sources and tried {0, 2} it starts 1. With tried {0, 1, 2} it returns false,
     * and the caller shows the failure.
     */
    fun recoverSource(message: String): Boolean {
        variants.getOrNull(sourceIndex)?.let { store.sourceFailed(it) }
        val next = variants.indices.firstOrNull { it !in tried } ?: return false
        android.util.Log.w("HapBoxPlayback", "source_failed index=$sourceIndex next=$next reason=$message")
        start(next)
        return true
    }

    // Retry starts the list over from the chosen source.
    fun retry(index: Int) {
        tried.clear()
        controls?.hideFailure()
        start(index)
    }

    fun choose(index: Int) {
        // The choice is stored for this film before a fresh round starts from it.
        store.selectSource(filmId, variants[index])
        retry(index)
    }

    fun seekBy(milliseconds: Long) {
        val current = player ?: return
        // Clamped at 0 only. A position past the end is left to the player.
        current.seekTo((current.currentPosition + milliseconds).coerceAtLeast(0))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val current = player
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_REWIND -> seekBy(-5_000)
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> seekBy(5_000)
            // Toggles playWhenReady. With no player, the safe calls skip the assignment.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> current?.playWhenReady = current?.playWhenReady != true
            KeyEvent.KEYCODE_MEDIA_PLAY -> current?.play()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> current?.pause()
            else -> return super.onKeyDown(keyCode, event)
        }
        // Media keys are consumed here, and every other key goes to the default handling.
        return true
    }

    override fun onStop() {
        // Saves the position whenever the screen leaves view, not only on destroy.
        saveProgress()
        super.onStop()
    }

    override fun onDestroy() {
        // destroyed is set first so worker results still in flight bail out.
        // removeCallbacksAndMessages drops everything posted through main, such as a pending
        // TelemetryTicker run. shutdown() still lets the close tasks queued by release() run.
        destroyed = true
        main.removeCallbacksAndMessages(null)
        release()
        SourceVariantTransfer.release(this, intent)
        worker.shutdown()
        super.onDestroy()
    }
}
