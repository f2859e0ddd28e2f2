/*
 * Runs on the main handler every 1.5 seconds until the activity is destroyed: every fourth run
 * logs player stats and saves progress while playing, and each run queues at most one health and
 * stats request on the worker. Results are applied only if the generation is unchanged, and
 * checkStall runs at the end.
 */
package films.hapbox

internal class TelemetryTicker(
    private val activity: MainActivity,
) : Runnable {

    override fun run() {
        if (activity.destroyed) return
        val player = activity.player
        val native = activity.session
        // Captured now so results that arrive after the generation changes are dropped.
        val generation = activity.generation
        activity.telemetryTick += 1
        // With a 1500 ms period this fires every 6 seconds.
        if (activity.telemetryTick % 4 == 0 && player != null) {
            val position = player.currentPosition
            val bufferedMs = player.totalBufferedDuration
            val state = player.playbackState
            val playing = player.isPlaying
            val video = player.videoDecoderCounters
            val audio = player.audioDecoderCounters
            android.util.Log.i(
                "HapBoxStream",
                "sample positionMs=$position bufferedMs=$bufferedMs state=$state playing=$playing videoFrames=${video?.renderedOutputBufferCount} dropped=${video?.droppedBufferCount} audioBuffers=${audio?.renderedOutputBufferCount}",
            )
            if (player.isPlaying) activity.saveProgress()
        }
        if (player != null && native != null && activity.engine != null && !activity.statsPending) {
            // Set before queueing and cleared on the main thread afterwards, so only one stats
            // request is in flight.
            activity.statsPending = true
            activity.worker.execute {
                val result = runCatching {
                    val health = native.health()
                    activity.main.post {
                        if (!activity.destroyed && generation == activity.generation) {
                            activity.observeHealth(health)
                        }
                    }
                    native.stats()
                }.getOrDefault("")
                activity.main.post {
                    activity.statsPending = false
                    if (!activity.destroyed && generation == activity.generation && activity.player?.playerError == null) activity.controls?.setStatus(result)
                }
            }
        }
        activity.checkStall()
        activity.main.postDelayed(this, 1500L)
    }
}
