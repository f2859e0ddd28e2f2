/*
 * Drives the playback screen from player events: every event batch refreshes the screen-awake
 * state, state changes update status text, save progress and advance episodes, and the first
 * rendered frame records the chosen source. Track changes are logged and raise a failure when no
 * video track is decodable. Seeks reset the activity's timing fields, and errors either go to
 * recoverSource or are shown.
 */
package films.hapbox

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerStateListener(
    private val activity: MainActivity,
    private val player: ExoPlayer,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        activity.updateScreenAwake()
    }

    override fun onPlaybackStateChanged(state: Int) {
        android.util.Log.i(
            "HapBoxPlayback",
            "state=$state position=${player.currentPosition} mode=${if (activity.networkPlayback) "network" else "torrent"}",
        )
        // Status text is set here only for network playback; torrent mode leaves the status line
        // to other code.
        if (activity.networkPlayback) {
            activity.controls?.setStatus(
                when (state) {
                    Player.STATE_BUFFERING -> "Буферизация сетевого видео…"
                    Player.STATE_READY -> "Сетевое видео · буфер в ОЗУ"
                    Player.STATE_ENDED -> "Просмотр завершён"
                    else -> "Подготовка видео…"
                },
            )
        }
        if (state == Player.STATE_ENDED) activity.saveProgress()
        if (state == Player.STATE_ENDED) {
            // The next episode starts on a later main-thread turn, and only if the activity is
            // alive, this listener's player is still current and still ended, so a replaced or
            // restarted player does not skip ahead.
            activity.main.post {
                if (
                    !activity.destroyed &&
                    player === activity.player &&
                    activity.player?.playbackState == Player.STATE_ENDED
                ) {
                    activity.playNextEpisode()
                }
            }
        }
        // When a torrent stream becomes ready, transport details are read on the worker thread; a
        // thrown error is dropped and a null session logs "no session".
        if (state == Player.STATE_READY && !activity.networkPlayback) {
            val native = activity.session
            activity.worker.execute {
                runCatching { native?.transportEvidence() }.onSuccess { evidence ->
                    android.util.Log.i(
                        "HapBoxTransport",
                        evidence ?: "no session",
                    )
                }
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        tracks.groups.forEach { group ->
            repeat(group.length) { index ->
                if (group.isTrackSelected(index)) {
                    android.util.Log.i(
                        "HapBoxStream",
                        "selected_track type=${group.type} format=${group.getTrackFormat(index)}",
                    )
                }
            }
        }
        tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.forEach { group ->
            repeat(group.length) { index ->
                android.util.Log.i(
                    "HapBoxStream",
                    "audio_track supported=${group.isTrackSupported(index)} selected=${group.isTrackSelected(index)} format=${group.getTrackFormat(index)}",
                )
            }
        }
        val video = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        // A failure is shown only when at least one video group exists and no early return
        // happened, meaning no track in any video group is supported.
        if (
            video.isNotEmpty() &&
            video.none { group ->
                // Any supported video track ends the check without reporting a failure.
                repeat(group.length) { index ->
                    if (group.isTrackSupported(index)) return
                }
                false
            }
        ) {
            // The message is built from the first track of the first video group.
            activity.controls?.showFailure(PlaybackFailure.unsupported(video.first().getTrackFormat(0)), true)
            android.util.Log.w(
                "HapBoxPlayback",
                "unsupported_video ${video.first().getTrackFormat(0)}",
            )
        }
    }

    override fun onRenderedFirstFrame() {
        activity.hasRendered = true
        // The source at the current index is stored for this film only once a frame has actually
        // rendered; an index outside variants stores nothing.
        activity.variants.getOrNull(activity.sourceIndex)?.let { source ->
            HubStore(activity).selectSource(
                activity.filmId,
                source,
            )
        }
        android.util.Log.i(
            "HapBoxStream",
            "first_frame position=${player.currentPosition} bufferedMs=${player.totalBufferedDuration}",
        )
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // After a user seek, both timestamps are set to the same current elapsed-realtime value,
        // so any time measured from them starts at zero.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            activity.lastUsefulAt = SystemClock.elapsedRealtime()
            activity.blockedAt = activity.lastUsefulAt
        }
        android.util.Log.i(
            "HapBoxPlayback",
            "position=${newPosition.positionMs} reason=$reason",
        )
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors are ignored while selectedAt is zero.
        if (activity.selectedAt == 0L) return
        // Codec errors go straight to the failure view with no recovery; other errors try
        // recoverSource first and are shown only when it returns false.
        if (
            PlaybackFailure.codec(error) ||
            !activity.recoverSource(PlaybackFailure.message(error))
        ) {
            activity.controls?.showFailure(PlaybackFailure.message(error), PlaybackFailure.codec(error))
        }
    }
}
