/*
 * Streams one file of a torrent through a libtorrent4j session, keeping the downloaded data in a
 * bounded, rotating on-disk buffer under root. Metadata comes from load (raw torrent bytes) or
 * magnet (cached or catalog metadata, else a paused discovery handle polled until the swarm
 * supplies it), and both pass through acceptInfo, which checks every file path and records info.
 * select then either reuses the discovery handle or re-adds the torrent into a fresh buffer-N
 * directory through activateStorage, and returns a TorrentStreamingEngine that drives this Backend
 * via beginWindow, prioritize, readable and read. The alert listener runs on libtorrent's thread
 * and shares state with the caller through latches, the flushed set and volatile flags. When the
 * cache reports full, beginWindow rotates storage: it copies up to 16 MiB of held pieces, deletes
 * the old storage and re-adds the torrent. close persists peer hints and session state, stops the
 * session and deletes root.
 */
package films.hapbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.system.Os
import android.util.Log
import films.hapbox.torrent.PieceRange
import films.hapbox.torrent.RotatingCachePolicy
import films.hapbox.torrent.TailProbe
import films.hapbox.torrent.TorrentStreamingEngine
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.Inet6Address
import java.net.SocketTimeoutException
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.AlertListener
import org.libtorrent4j.AnnounceEntry
import org.libtorrent4j.FileStorage
import org.libtorrent4j.LibTorrent
import org.libtorrent4j.PeerInfo
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionHandle
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.StorageMode
import org.libtorrent4j.TcpEndpoint
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.Vectors
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.CacheFlushedAlert
import org.libtorrent4j.alerts.DhtReplyAlert
import org.libtorrent4j.alerts.FilePrioAlert
import org.libtorrent4j.alerts.ListenFailedAlert
import org.libtorrent4j.alerts.ListenSucceededAlert
import org.libtorrent4j.alerts.MetadataFailedAlert
import org.libtorrent4j.alerts.PeerBlockedAlert
import org.libtorrent4j.alerts.PeerConnectAlert
import org.libtorrent4j.alerts.PeerDisconnectedAlert
import org.libtorrent4j.alerts.PeerErrorAlert
import org.libtorrent4j.alerts.PieceFinishedAlert
import org.libtorrent4j.alerts.StorageMovedAlert
import org.libtorrent4j.alerts.StorageMovedFailedAlert
import org.libtorrent4j.alerts.TorrentDeleteFailedAlert
import org.libtorrent4j.alerts.TorrentDeletedAlert
import org.libtorrent4j.alerts.TorrentErrorAlert
import org.libtorrent4j.alerts.TrackerErrorAlert
import org.libtorrent4j.alerts.TrackerReplyAlert
import org.libtorrent4j.alerts.UdpErrorAlert
import org.libtorrent4j.swig.add_torrent_params
import org.libtorrent4j.swig.error_code
import org.libtorrent4j.swig.file_flags_t
import org.libtorrent4j.swig.settings_pack
import org.libtorrent4j.swig.torrent_info

/**
 * root holds the buffer directories and is deleted on close. peerOnly drops web seeds, tcpOnly
 * disables µTP, diskBudgetBytes is capped before sizing the cache, and progress receives status
 * text during magnet discovery.
 */
class NativeTorrentSession(
    private val root: File,
    private val peerOnly: Boolean = true,
    private val tcpOnly: Boolean = false,
    private val diskBudgetBytes: Long = 1_000_000_000L,
    private val networkContext: Context? = null,
    private val progress: (String) -> Unit = {},
) : TorrentStreamingEngine.Backend {
    private val manager = SessionManager()
    private val hints = TorrentHints(root)
    private val cancelled = AtomicBoolean()
    // Guards flushed, pending and pendingFlush, which the alert thread and readable both change.
    private val lock = Any()
    // Piece indices known to be on disk because a completed cache flush covered them; emptied for
    // every new storage generation.
    private val flushed = mutableSetOf<Int>()
    private val closed = AtomicBoolean()
    // The current torrent handle; the listener ignores most alerts whose handle differs from it.
    @Volatile private var handle: TorrentHandle? = null
    // Add parameters reused when storage is re-added, and the carrier of remembered peer
    // endpoints.
    private var parameters: AddTorrentParams? = null
    private var mediaFile: RandomAccessFile? = null
    // Stays -1 until select picks a file; metadataOnly and the reuse decision in select depend on
    // it.
    private var selectedIndex = -1
    // Serialises read, rotation and storage removal so mediaFile is never closed during a read.
    private val storageLock = Any()
    // Each of these latches is set just before a libtorrent request and cleared in a finally
    // block; the listener counts down whichever one is present.
    private val deletion = AtomicReference<CountDownLatch?>()
    private val moved = AtomicReference<CountDownLatch?>()
    private val carryFlush = AtomicReference<CountDownLatch?>()
    // Upper bound on bytes copied from old storage during rotation; it also sets how far ahead
    // beginWindow checks before rotating.
    private val carryLimit = 16L * 1024L * 1024L
    private val prioritiesApplied = AtomicReference<CountDownLatch?>()
    // True while storage is being swapped; the listener then skips flush bookkeeping and piece
    // accounting.
    @Volatile private var rotating = false
    // Set once the cache reports full and reset on each activation; beginWindow rotates only while
    // it is true.
    @Volatile private var cacheLimited = false
    @Volatile private var cachePolicy: RotatingCachePolicy? = null
    // elapsedRealtime deadline that storageTransitionActive compares against.
    @Volatile private var transitionUntil = 0L
    @Volatile private var dataStarted = 0L
    // The piece the player most recently needed; used for first-piece timing, health and stats.
    @Volatile private var demandedPiece = -1
    private val peerDisconnects = AtomicInteger()
    private val peerErrors = AtomicInteger()
    private val networkCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val lastNetworkLog = ConcurrentHashMap<String, Long>()
    private val dhtPeers = AtomicInteger()
    private val trackerPeers = AtomicInteger()
    private val connectedPeers = AtomicInteger()

    // Counts every event by kind, but logs a given key at most once per 5 seconds. The key is the
    // kind plus the first 120 characters of detail, except peer_connected, whose detail holds a
    // changing counter and would otherwise never repeat. A key seen for the first time compares
    // against -10000, so it always logs. After 80 distinct keys, no new keys are logged, though
    // counts still grow.
    private fun networkEvent(kind: String, detail: String) {
        networkCounts.getOrPut(kind) { AtomicInteger() }.incrementAndGet()
        val now = SystemClock.elapsedRealtime()
        val key = if (kind == "peer_connected") kind else "$kind${detail.take(120)}"
        if (lastNetworkLog.size < 80 && now - (lastNetworkLog[key] ?: -10_000L) >= 5_000) {
            lastNetworkLog[key] = now
            Log.i("HapBoxNetwork", "$kind $detail")
        }
    }

    // True only when the active network has an IPv6 default route and a non-link-local,
    // non-loopback IPv6 address; false without a context, a ConnectivityManager or link
    // properties.
    private fun hasGlobalIpv6Route(): Boolean {
        val manager = networkContext?.getSystemService(ConnectivityManager::class.java) ?: return false
        val props = manager.getLinkProperties(manager.activeNetwork) ?: return false
        return props.routes.any { it.isDefaultRoute && it.destination.address is Inet6Address }
            && props.linkAddresses.any {
                val address = it.address
                address is Inet6Address && !address.isLinkLocalAddress && !address.isLoopbackAddress
            }
    }

    // Port 0 lets the system pick the port; any exception while probing counts as no IPv6.
    private fun listenInterfaces(): String =
        if (runCatching { hasGlobalIpv6Route() }.getOrDefault(false)) "0.0.0.0:0,[::]:0" else "0.0.0.0:0"

    // Called when connectivity changes. Applying different interfaces makes libtorrent rebind;
    // otherwise the sockets are reopened explicitly. Tracker and DHT announces are then forced so
    // peers learn the new address. Failures are only recorded as a network event.
    fun networkChanged() {
        if (closed.get()) return
        runCatching {
            val interfaces = listenInterfaces()
            val current = manager.settings().listenInterfaces()
            if (current != interfaces) manager.applySettings(SettingsPack().listenInterfaces(interfaces))
            else manager.reopenNetworkSockets()
            handle?.forceReannounce()
            handle?.forceDHTAnnounce()
            networkEvent("network_recovered", "interfaces=$interfaces")
        }.onFailure { networkEvent("network_recovery_error", it::class.java.simpleName) }
    }

    // Keys are sorted so successive summaries list counts in the same order.
    fun connectionEvidence(): String = buildString {
        append("dhtAddresses=").append(dhtPeers.get())
        append(" trackerAddresses=").append(trackerPeers.get())
        append(" connectedEvents=").append(connectedPeers.get())
        append(" counts=").append(networkCounts.entries.sortedBy { it.key }.joinToString {
            "${it.key}:${it.value.get()}"
        })
    }

    private fun tune(pack: SettingsPack, setting: settings_pack.int_types, value: Int) {
        pack.setInteger(setting.swigValue(), value)
    }

    fun metadataOnly(): Boolean = selectedIndex < 0
    fun version(): String = LibTorrent.version()
    data class Entry(val index: Int, val path: String, val size: Long, val video: Boolean)
    // bytes is total payload downloaded, piece is the demanded piece or -1, pieceBytes is its
    // progress, available is how many peers have it, and dht is the session's DHT node count.
    data class TransferHealth(val bytes: Long, val piece: Int, val pieceBytes: Long, val available: Int, val peers: Int, val dht: Long)

    // Returning null from types subscribes the listener to every alert type.
    private val listener = object : AlertListener {
        override fun types(): IntArray? = null
        override fun alert(alert: Alert<*>) {
            // Alerts arrive on libtorrent's alert thread.
            if (alert is CacheFlushedAlert) {
                // A flush completion first releases carryWindow if it is waiting. Outside
                // rotation, every bit of pendingFlush moves into flushed and pending is cleared so
                // readable may request another flush. For example, pending 5 with snapshot bits
                // {3, 4} plus 5 marks 3, 4 and 5 flushed.
                if (alert.handle() != handle) return
                carryFlush.get()?.countDown()
                if (!rotating) {
                    synchronized(lock) {
                        pendingFlush?.let { bits ->
                            var bit = bits.nextSetBit(0)
                            while (bit >= 0) {
                                flushed.add(bit)
                                bit = bits.nextSetBit(bit + 1)
                            }
                        }
                        pendingFlush = null
                        pending = null
                    }
                }
            } else if (alert is StorageMovedAlert) {
                // Both the success and failure alerts release activateStorage; a failure first
                // stores the message so the wait can rethrow it.
                if (alert.handle() == handle) moved.get()?.countDown()
            } else if (alert is StorageMovedFailedAlert) {
                if (alert.handle() == handle) {
                    moveFailure = alert.error().message
                    moved.get()?.countDown()
                }
            } else if (alert is FilePrioAlert) {
                // Releases the wait in activateStorage after prioritizeFiles.
                if (alert.handle() == handle) prioritiesApplied.get()?.countDown()
            } else if (alert is TorrentDeletedAlert) {
                // Not compared with handle, because discardStorage sets handle to null right after
                // requesting removal.
                deletion.get()?.countDown()
            } else if (alert is TorrentDeleteFailedAlert) {
                deleteFailure = alert.error.message
                deletion.get()?.countDown()
            } else if (alert is PieceFinishedAlert) {
                // Records each verified piece in the cache policy, which reports whether the
                // buffer is full.
                if (!rotating && !closed.get() && alert.handle() == handle) {
                    val active = info ?: return
                    val boundedCache = cachePolicy ?: return
                    val piece = alert.pieceIndex()
                    // The last piece can be shorter: with 4 MiB pieces and a 10 MiB torrent, piece
                    // 2 is min(4, 10 - 8) = 2 MiB.
                    val size = minOf(active.pieceLength().toLong(), active.totalSize() - piece.toLong() * active.pieceLength()).toInt()
                    var full = boundedCache.complete(piece, size)
                    if (!firstVerified && piece == demandedPiece) {
                        firstVerified = true
                        Log.i("HapBoxTiming", "first_verified_piece elapsedMs=${(System.nanoTime() - dataStarted) / 1_000_000} bytes=$size")
                    }
                    // Walking the buffer directory is costly, so real disk usage is checked only
                    // on every 8th piece, and either signal marks the cache full.
                    if (++pieceEvents % 8 == 0) full = checkDiskPressure(boundedCache) || full
                    // Entered once per generation; upload mode holds until activateStorage clears
                    // it for the next generation.
                    if (full && !cacheLimited) {
                        cacheLimited = true
                        // The buffer is full: stop requesting new pieces.
                        handle?.setFlags(TorrentFlags.UPLOAD_MODE)
                        Log.i("HapBoxCache", "capacity_reached peers=${handle?.status()?.numPeers()} mode=upload_only")
                    }
                }
            } else if (alert is TorrentErrorAlert) failure = alert.error().message
            else if (alert is TrackerErrorAlert) {
                // Only the tracker's host is kept, for the timeout message and the log.
                val host = Uri.parse(alert.trackerUrl()).host.orEmpty()
                trackerFailure = "$host: ${alert.error().message}"
                networkEvent("tracker_error", "host=$host code=${alert.error().value} detail=${alert.error().message}")
            } else if (alert is TrackerReplyAlert) {
                // Any reply clears the last tracker failure, so the timeout message shows only a
                // current error.
                trackerFailure = null
                trackerPeers.addAndGet(alert.numPeers())
                networkEvent("tracker_reply", "host=${Uri.parse(alert.trackerUrl()).host} peers=${alert.numPeers()}")
            } else if (alert is DhtReplyAlert) {
                dhtPeers.addAndGet(alert.numPeers())
                networkEvent("dht_reply", "peers=${alert.numPeers()}")
            } else if (alert is PeerConnectAlert) {
                connectedPeers.incrementAndGet()
                networkEvent("peer_connected", "connectedEvents=${connectedPeers.get()}")
            } else if (alert is PeerBlockedAlert) {
                networkEvent("peer_blocked", "reason=${alert.reason()}")
            } else if (alert is UdpErrorAlert) {
                networkEvent("udp_error", "operation=${alert.operation()} code=${alert.error().value} detail=${alert.error().message}")
            } else if (alert is ListenFailedAlert) {
                networkEvent("listen_failed", "operation=${alert.operation()} code=${alert.error().value} detail=${alert.error().message}")
            } else if (alert is ListenSucceededAlert) {
                networkEvent("listen_ready", "socket=${alert.socketType()} port=${alert.port()}")
            } else if (alert is MetadataFailedAlert) {
                networkEvent("metadata_failed", "code=${alert.error.value} detail=${alert.error.message}")
            } else if (alert is PeerErrorAlert) {
                peerErrors.incrementAndGet()
                networkEvent("peer_error", "operation=${alert.operation()} code=${alert.error().value} detail=${alert.error().message}")
            } else if (alert is PeerDisconnectedAlert) {
                peerDisconnects.incrementAndGet()
                // Every disconnect is counted, but only those carrying an error are logged.
                if (alert.error().isError) networkEvent("peer_disconnected", "operation=${alert.operation()} reason=${alert.reason()} code=${alert.error().value} detail=${alert.error().message}")
            }
        }
    }

    init {
        // Registering root keeps cleanStale from deleting it while this session lives.
        check(root.mkdirs() || root.isDirectory)
        register(root)
        // The listener is added before start so no alert from startup is missed.
        manager.addListener(listener)
        // DHT and LSD stay enabled for magnet discovery. The TCP-only profile
        // turns off µTP in both directions.
        val pack = SettingsPack()
        pack.listenInterfaces(listenInterfaces())
        pack.setEnableDht(true); pack.setEnableLsd(true)
        pack.setDhtBootstrapNodes("router.bittorrent.com:6881,dht.transmissionbt.com:6881,router.utorrent.com:6881,dht.libtorrent.org:25401")
        // Query the DHT alongside trackers instead of only as a fallback.
        pack.setBoolean(settings_pack.bool_types.use_dht_as_fallback.swigValue(), false)
        if (tcpOnly) {
            pack.setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), false)
            pack.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), false)
        }
        // With peerOnly, web seed connections are limited to zero for the whole session.
        if (peerOnly) pack.setInteger(settings_pack.int_types.max_web_seed_connections.swigValue(), 0)
        tune(pack, settings_pack.int_types.resolver_cache_timeout, 60)
        // Accept metadata up to 4 MiB so large file lists are not dropped.
        pack.setMaxMetadataSize(4 * 1024 * 1024)
        // A 2-second tracker stop timeout keeps session shutdown in close short.
        tune(pack, settings_pack.int_types.stop_tracker_timeout, 2)
        // These limits bound connections, the peer list, outstanding requests, queued disk writes,
        // send buffers and worker threads.
        tune(pack, settings_pack.int_types.connections_limit, 64)
        tune(pack, settings_pack.int_types.max_peerlist_size, 256)
        tune(pack, settings_pack.int_types.max_out_request_queue, 128)
        tune(pack, settings_pack.int_types.max_queued_disk_bytes, 8 * 1024 * 1024)
        tune(pack, settings_pack.int_types.send_buffer_watermark, 256 * 1024)
        tune(pack, settings_pack.int_types.send_buffer_low_watermark, 16 * 1024)
        tune(pack, settings_pack.int_types.aio_threads, 2)
        tune(pack, settings_pack.int_types.hashing_threads, 1)
        // Upload is capped at 256 KiB/s.
        tune(pack, settings_pack.int_types.upload_rate_limit, 256 * 1024)
        pack.setBoolean(settings_pack.bool_types.close_redundant_connections.swigValue(), false)
        // Announce to every tracker in every tier rather than stopping at the first that works.
        pack.setBoolean(settings_pack.bool_types.announce_to_all_trackers.swigValue(), true)
        pack.setBoolean(settings_pack.bool_types.announce_to_all_tiers.swigValue(), true)
        pack.setBoolean(settings_pack.bool_types.prioritize_partial_pieces.swigValue(), true)
        // Saved session state from an earlier session is restored when it parses; otherwise a
        // default state is used.
        val state = hints.state()?.let {
            runCatching { SessionParams(it) }.getOrNull()
        } ?: SessionParams()
        // The new settings replace any restored ones, and POSIX disk I/O is selected before start.
        state.settings = pack; state.setPosixDiskIO()
        manager.start(state)
        Log.i("HapBoxNetwork", "session_config build=0.23.0 native=${LibTorrent.version()} dnsCache=${manager.settings().getInteger(settings_pack.int_types.resolver_cache_timeout.swigValue())} interfaces=${pack.listenInterfaces()} tcpOnly=$tcpOnly")
    }

    // Throws once closed. The parameters are kept for the later add, and hints are stored only
    // after acceptInfo has accepted the torrent.
    fun load(bytes: ByteArray): List<Entry> {
        check(!closed.get())
        val error = error_code()
        val loaded = add_torrent_params.load_torrent_buffer(Vectors.bytes2byte_vector(bytes), error)
        if (error.value() != 0) throw IOException(error.message())
        val params = AddTorrentParams(loaded)
        parameters = params
        val torrent = params.torrentInfo ?: throw IOException("Нет metadata")
        return acceptInfo(TorrentInfo(torrent_info(torrent.swig())))
            .also { hints.put(params) }
    }

    // Rejects invalid or v2-only torrents, any file whose canonical path leaves root or equals it
    // (for example a path starting with ../), and symlink entries. info is set only after every
    // entry passes. A file counts as video when its extension is in the fixed list.
    private fun acceptInfo(torrent: TorrentInfo): List<Entry> {
        if (!torrent.isValid) throw IOException("Некорректный torrent")
        if (!torrent.hasV1()) throw IOException("Чистые BitTorrent v2 раздачи пока не поддерживаются; используйте v1 или hybrid")
        val storage = torrent.files()
        val entries = (0 until storage.numFiles()).map { index ->
            val path = storage.filePath(index)
            val file = File(root, path).canonicalFile
            if (!file.toPath().startsWith(root.canonicalFile.toPath()) || file == root.canonicalFile) throw IOException("Недопустимый путь внутри torrent")
            // ANDing the flags with the symlink flag gives a nonzero result only for symlink
            // entries.
            if (storage.fileFlags(index).and_(FileStorage.FLAG_SYMLINK).ne(file_flags_t())) throw IOException("Символические ссылки не поддерживаются")
            Entry(index, path, storage.fileSize(index), path.substringAfterLast('.', "").lowercase() in setOf("mp4", "mkv", "webm", "avi", "mov", "m4v", "ts"))
        }
        info = torrent
        return entries
    }

    private var info: TorrentInfo? = null

    // Stops the magnet loop and any awaitControl wait; nothing resets it.
    fun cancelMetadata() { cancelled.set(true) }

    fun magnet(uri: String, timeoutSeconds: Int = 90, metadataFallback: (() -> ByteArray?)? = null): List<Entry> {
        // A v1 hash is required because hints are keyed by the v1 hash string and catalog metadata
        // is compared against it.
        require(timeoutSeconds in 1..180)
        val params = AddTorrentParams.parseMagnetUri(uri)
        if (!params.infoHashes.hasV1()) throw IOException("Нужен v1/hybrid magnet с btih")
        val infoHash = params.infoHashes.v1.toString()
        // Catalog-supplied metadata is used only when its v1 infohash matches this
        // magnet. Rejected bytes fall back to normal resolution through the swarm.
        val bootstrapMetadata = hints.metadata(infoHash) ?: runCatching {
            metadataFallback?.invoke()?.also { metadata ->
                require(metadata.size in 1..4 * 1024 * 1024)
                val metadataError = error_code()
                val candidate = AddTorrentParams(add_torrent_params.load_torrent_buffer(Vectors.bytes2byte_vector(metadata), metadataError))
                require(metadataError.value() == 0)
                val candidateInfo = candidate.torrentInfo ?: throw IOException("Missing metadata")
                require(candidateInfo.isValid && candidateInfo.hasV1() && candidateInfo.infoHash().toString() == infoHash) { "Metadata hash mismatch" }
                Log.i("HapBoxNetwork", "catalog_metadata_verified bytes=${metadata.size}")
            }
        }.getOrElse {
            networkEvent("catalog_metadata_rejected", it.javaClass.simpleName)
            Log.w("HapBoxNetwork", "Metadata validation failed", it)
            null
        }
        // On any failure here getOrNull gives null and resolution continues through the swarm. No
        // handle is added on success, so select finds no discovery handle and activateStorage adds
        // the torrent fresh.
        if (bootstrapMetadata != null) {
            runCatching {
                val bootstrapError = error_code()
                val cached = AddTorrentParams(add_torrent_params.load_torrent_buffer(Vectors.bytes2byte_vector(bootstrapMetadata), bootstrapError))
                check(bootstrapError.value() == 0)
                check(cached.torrentInfo?.infoHash()?.toString() == infoHash)
                // Merge the magnet's trackers and web seeds into the cached metadata.
                cached.trackers = (params.trackers + cached.trackers).distinct()
                // All trackers share tier 0.
                cached.trackerTiers = cached.trackers.map { 0 }
                cached.urlSeeds = (params.urlSeeds + cached.urlSeeds).distinct()
                // Stored and magnet peers are deduplicated by their string form and capped at 64.
                cached.peers(((hints.peers(infoHash) + params.peers()).distinctBy { it.toString() }).take(64))
                parameters = cached
                hints.put(cached)
                acceptInfo(
                    TorrentInfo(torrent_info(cached.torrentInfo!!.swig())),
                )
            }.getOrNull()?.let {
                Log.i("HapBoxNetwork", "metadata_cache_hit peers=${parameters?.peers()?.size}")
                return it
            }
        }
        // Reuse previously seen peers together with the magnet's own.
        params.peers((hints.peers(infoHash) + params.peers()).distinctBy { it.toString() }.take(64))
        params.setSavePath(root.absolutePath)
        // The discovery handle is metadata-only: no payload is scheduled for download.
        params.flags = params.flags
            .and_(TorrentFlags.AUTO_MANAGED.inv())
            .and_(TorrentFlags.PAUSED.inv())
            .and_(TorrentFlags.STOP_WHEN_READY.inv())
            .or_(TorrentFlags.UPLOAD_MODE)
            .or_(TorrentFlags.DEFAULT_DONT_DOWNLOAD)
        // A parsed magnet can carry web seeds of its own.
        if (peerOnly) params.urlSeeds = emptyList()
        val handle = add(params)
        // Auto-management is cleared again on the handle itself before resuming.
        handle.unsetFlags(TorrentFlags.AUTO_MANAGED)
        handle.resume()
        Log.i("HapBoxNetwork", "metadata_handle hash=${handle.infoHash()} explicitPeers=${params.peers().size}")
        // Connect to known peers right away instead of waiting for discovery.
        params.peers().forEach { handle.swig().connect_peer(it.swig()) }
        this.handle = handle
        this.parameters = params
        val startedAt = System.nanoTime()
        var nextDiagnosticSecond = 0L
        var nextSlowAnnounceSecond = 15L
        var tcpFallbackApplied = false
        // Polls every 100 ms until metadata arrives, the timeout passes, or close, cancel or
        // interrupt ends the wait.
        while (!closed.get() && !cancelled.get() && !Thread.currentThread().isInterrupted) {
            failure?.let { throw IOException(it) }
            val torrentFile = handle.torrentFile()
            if (torrentFile != null && torrentFile.isValid) {
                // Peers that delivered metadata are stored so the payload handle and later
                // sessions can reconnect to them.
                rememberPeers(handle, params)
                Log.i("HapBoxNetwork", "metadata_ready elapsedMs=${(System.nanoTime() - startedAt) / 1_000_000} retainedPeers=${params.peers().size}")
                val resolved = TorrentInfo(torrent_info(torrentFile.swig()))
                params.setTorrentInfo(resolved)
                return acceptInfo(resolved)
                    .also { hints.put(params) }
            }
            val elapsedSeconds = (System.nanoTime() - startedAt) / 1_000_000_000L
            // Retries start at 15 s and repeat 20 s after each check, so roughly 15, 35, 55 s.
            // They do something only when no peer is connected.
            if (elapsedSeconds >= nextSlowAnnounceSecond) {
                if (handle.status().numPeers() == 0) {
                    // After 30 seconds without peers, disable outgoing µTP once.
                    if (elapsedSeconds >= 30 && !tcpFallbackApplied && !tcpOnly) {
                        tcpFallbackApplied = true
                        val pack = SettingsPack()
                        pack.setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), false)
                        manager.applySettings(pack)
                        Log.i("HapBoxNetwork", "metadata_tcp_fallback elapsed=${elapsedSeconds}")
                    }
                    handle.forceReannounce(); handle.forceDHTAnnounce(); handle.forceLSDAnnounce()
                    Log.i("HapBoxNetwork", "discovery_retry elapsed=${elapsedSeconds} dht=${manager.dhtNodes()}")
                }
                nextSlowAnnounceSecond = elapsedSeconds + 20
            }
            // The timeout message reports DHT nodes, connected peers and the last tracker error.
            if (elapsedSeconds >= timeoutSeconds) {
                throw SocketTimeoutException(
                    "Метаданные не получены за $timeoutSeconds с. DHT-узлов: ${manager.dhtNodes()}; пиров: ${handle.status().numPeers()}. Трекер: ${trackerFailure ?: "ответа нет"}. Можно повторить попытку или открыть .torrent.",
                )
            }
            // Status is reported about once a second; the per-peer breakdown is logged only on
            // seconds divisible by 5.
            if (elapsedSeconds >= nextDiagnosticSecond) {
                val status = handle.status()
                progress("Поиск источника: $elapsedSeconds / $timeoutSeconds с · адресов: ${status.listPeers()} · соединений: ${status.numPeers()} · DHT: ${manager.dhtNodes()}${if (status.listPeers() == 0) trackerFailure?.let { " · трекер: $it" }.orEmpty() else ""}")
                Log.i("HapBoxNetwork", "discovery_state elapsed=$elapsedSeconds known=${status.listPeers()} candidates=${status.connectCandidates()} connected=${status.numPeers()} ${connectionEvidence()}")
                if (elapsedSeconds % 5 == 0L) {
                    val live = handle.peerInfo()
                    Log.i("HapBoxNetwork", "metadata_peers clients=${live.groupingBy{it.client()}.eachCount()} flags=${live.groupingBy{it.flags().toString()}.eachCount()} receivedBytes=${live.sumOf{it.totalDownload()}}")
                }
                nextDiagnosticSecond = elapsedSeconds + 1
            }
            Thread.sleep(100)
        }
        // Reached only through close, cancel or interrupt; the discovery handle stays in handle.
        Log.i("HapBoxNetwork", "metadata_cancelled elapsedMs=${(System.nanoTime() - startedAt) / 1_000_000}")
        throw InterruptedIOException("Получение метаданных отменено")
    }

    // Adds through the SWIG call to get the error code; a nonzero code or an invalid handle
    // throws. Any tracker from params the handle lacks is added back with its tier, defaulting to
    // 0. For example, expected [a, b] with only a present re-adds b with tier trackerTiers[1].
    private fun add(params: AddTorrentParams): TorrentHandle {
        val error = error_code()
        val added = manager.swig().add_torrent(params.swig(), error)
        val handle = TorrentHandle(added)
        if (error.value() != 0 || !handle.isValid) throw IOException(error.message())
        Log.i("HapBoxNetwork", "handle_added flags=${handle.status().flags()} dht=${manager.dhtNodes()}")
        // Re-add any tracker the new handle did not keep, then report what is
        // still missing.
        val expected = params.trackers.distinct()
        val current = handle.trackers().mapTo(HashSet(), AnnounceEntry::url)
        val restored = expected.filter { it !in current }
        restored.forEach { tracker ->
            handle.addTracker(AnnounceEntry(tracker).apply {
                tier(params.trackerTiers.getOrElse(params.trackers.indexOf(tracker)) { 0 }.toShort())
            })
        }
        val afterRestore = handle.trackers().mapTo(HashSet(), AnnounceEntry::url)
        val missing = expected.count { it !in afterRestore }
        Log.i("HapBoxNetwork", "tracker_audit expected=${expected.size} actual=${current.size} restored=${restored.size} missingAfter=$missing")
        return handle
    }

    // The discovery handle is reused only when no file was selected before and it is still valid.
    // Otherwise any existing handle's peers are remembered and its storage deleted before
    // re-adding. selectedIndex must be set before activateStorage, which reads it. The first
    // window covers the first min(64 MiB, file size) bytes of the file.
    fun select(index: Int): TorrentStreamingEngine {
        val torrent = info ?: throw IOException("Нет метаданных")
        val storage = torrent.files()
        require(index in 0 until storage.numFiles())
        val metadataHandle = handle?.takeIf { selectedIndex < 0 && it.isValid }
        selectedIndex = index
        if (metadataHandle == null) {
            handle?.let { existing ->
                synchronized(storageLock) {
                    parameters?.let { rememberPeers(existing, it) }
                    discardStorage(existing, torrent)
                }
            }
        }
        val initial = PieceRange.of(storage.fileOffset(index), storage.fileSize(index), 0, minOf(64L * 1024L * 1024L, storage.fileSize(index)), torrent.pieceLength())
        activateStorage(initial, startup = true, reuse = metadataHandle)
        return TorrentStreamingEngine(this, null, storage.fileOffset(index), storage.fileSize(index), torrent.pieceLength(), 64L * 1024L * 1024L)
    }

    private var selectedPath: File? = null
    private var storageGeneration = 0
    @Volatile private var peakAllocated = 0L
    private var pending: Int? = null
    private var pendingFlush: BitSet? = null
    private var pieceEvents = 0
    private var nextPayloadDiscovery = 0L
    @Volatile private var failure: String? = null
    @Volatile private var moveFailure: String? = null
    @Volatile private var deleteFailure: String? = null
    @Volatile private var trackerFailure: String? = null
    @Volatile private var firstVerified = false

    // Waits up to 15 s in 100 ms steps so close, cancel or interrupt can abort the wait.
    private fun awaitControl(signal: CountDownLatch, label: String) {
        val deadline = System.nanoTime() + 15_000_000_000L
        while (!signal.await(100, TimeUnit.MILLISECONDS)) {
            if (closed.get() || cancelled.get() || Thread.currentThread().isInterrupted) throw InterruptedIOException("Просмотр отменён")
            if (System.nanoTime() > deadline) throw IOException("$label заняла слишком долго")
        }
    }

    // Polls every 25 ms, for up to 10 s, until the session no longer returns a valid handle for
    // this infohash, so the next add of the same torrent starts only after the old one is gone.
    private fun waitRemoved(torrent: TorrentInfo) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (manager.find(torrent.infoHash())?.isValid == true) {
            if (System.nanoTime() > deadline) throw IOException("Торрент ещё закрывается")
            Thread.sleep(25)
        }
    }

    // Builds one storage generation. Sizes a new cache policy, gives the torrent a fresh buffer
    // directory, and either adds it paused or moves the reused handle there. It then sets piece
    // priorities, resets flush state, and only then clears the blocking flags and resumes.
    private fun activateStorage(demand: PieceRange, startup: Boolean, reuse: TorrentHandle? = null) {
        val torrent = info ?: throw IOException("Нет метаданных")
        val storage = torrent.files()
        // The disk budget is capped and then sized against the free space of the root.
        val capacity = try {
            // The budget is first capped at a fixed ceiling; policy errors become IOException for
            // callers.
            RotatingCachePolicy.capacity(minOf(diskBudgetBytes, 2_983_222_784L), root.usableSpace)
        } catch (e: IllegalArgumentException) { throw IOException(e.message) }
        // Safety margin: at least 128 MiB or four pieces.
        val carry = maxOf(128L * 1024L * 1024L, torrent.pieceLength() * 4L)
        // Do not silently exceed the configured budget with whole-piece carry.
        if (carry >= capacity) throw IOException("Размер фрагментов раздачи слишком велик для доступного буфера")
        cachePolicy = RotatingCachePolicy(capacity, carry)
        cacheLimited = false; pieceEvents = 0
        // Each generation gets a new buffer-N directory, so the new storage never shares files
        // with the storage being deleted.
        val generation = File(root, "buffer-${++storageGeneration}")
        check(generation.mkdirs() || generation.isDirectory)
        val params = parameters ?: AddTorrentParams().also { it.setTorrentInfo(torrent) }
        params.setSavePath(generation.absolutePath)
        params.setStorageMode(StorageMode.STORAGE_MODE_SPARSE)
        // Only the selected file is downloaded; every other file is ignored.
        val priorities = Priority.array(Priority.IGNORE, storage.numFiles())
        priorities[selectedIndex] = Priority.DEFAULT
        params.filePriorities(priorities)
        // Added paused and with the download-blocking flags removed; resume comes only after piece
        // priorities exist, so no unwanted piece is requested first.
        params.flags = params.flags
            .and_(TorrentFlags.UPLOAD_MODE.inv()).and_(TorrentFlags.STOP_WHEN_READY.inv())
            .and_(TorrentFlags.DEFAULT_DONT_DOWNLOAD.inv()).and_(TorrentFlags.AUTO_MANAGED.inv())
            .or_(TorrentFlags.PAUSED)
        if (peerOnly) params.urlSeeds = emptyList()
        val active = if (reuse == null) add(params) else {
            // The reused discovery handle keeps its peer connections; its storage is moved and the
            // wait rethrows a move failure.
            val connectedBeforeMove = reuse.status().numPeers()
            val started = CountDownLatch(1)
            moveFailure = null
            moved.set(started)
            try {
                reuse.moveStorage(generation.absolutePath)
                awaitControl(started, "Перенос хранилища")
                moveFailure?.let { throw IOException(it) }
            } finally { moved.set(null) }
            val prioritized = CountDownLatch(1)
            // The metadata-only handle has no file scheduled; apply the file
            // priorities before reading starts.
            prioritiesApplied.set(prioritized)
            try {
                reuse.prioritizeFiles(params.filePriorities())
                awaitControl(prioritized, "Подготовка файла")
            } finally { prioritiesApplied.set(null) }
            Log.i("HapBoxNetwork", "metadata_handoff reused=true peersBefore=$connectedBeforeMove peersAfter=${reuse.status().numPeers()}")
            reuse
        }
        // Every piece starts ignored; demand pieces then get staggered deadlines. With a demand of
        // 10..20, piece 10 gets deadline 0 and top priority, 11 gets 250 ms, and 18 gets 2000 ms.
        // Pieces 19 and 20 get normal priority without a deadline.
        handle = active; active.prioritizePieces(Priority.array(Priority.IGNORE, torrent.numPieces())); active.unsetFlags(TorrentFlags.AUTO_MANAGED)
        for (piece in demand.first()..demand.last()) prioritize(piece, (piece - demand.first()) * 250)
        val extension = storage.filePath(selectedIndex).substringAfterLast('.', "").lowercase()
        if (startup && extension in setOf("mp4", "m4v", "mov", "mkv")) {
            // These containers may keep their index at the end of the file;
            // fetch the tail at low priority.
            val tail = TailProbe.range(storage.fileOffset(selectedIndex), storage.fileSize(selectedIndex), torrent.pieceLength(), 1L shl 20)
            // Pieces already in the demand keep their deadlines and are not lowered.
            for (piece in tail.first()..tail.last()) if (piece < demand.first() || piece > demand.last()) active.piecePriority(piece, Priority.LOW)
        }
        val file = File(generation, storage.filePath(selectedIndex)).canonicalFile
        // An empty file exists from the start, so read can open it before any data arrives.
        file.parentFile?.mkdirs(); if (!file.exists()) file.createNewFile()
        selectedPath = file; synchronized(lock) { flushed.clear(); pending = null; pendingFlush = null }
        rotating = false; demandedPiece = demand.first(); dataStarted = System.nanoTime(); firstVerified = false
        // A reused discovery handle still carries upload and don't-download flags, so they are
        // cleared here.
        active.unsetFlags(TorrentFlags.UPLOAD_MODE.or_(TorrentFlags.STOP_WHEN_READY).or_(TorrentFlags.DEFAULT_DONT_DOWNLOAD))
        active.resume()
        // Only a freshly added handle is connected to remembered peers; a reused one is already
        // connected.
        if (reuse == null) params.peers().take(64).forEach { active.swig().connect_peer(it.swig()) }
        Log.i("HapBoxCache", "generation=$storageGeneration limit=$capacity demand=${demand.first()}..${demand.last()}")
    }

    override fun beginWindow(range: PieceRange): Boolean {
        // The demanded piece is recorded even when no rotation follows.
        demandedPiece = range.first()
        failure?.let { throw IOException(it) }
        if (closed.get()) throw IOException("Сессия закрыта")
        if (!cacheLimited) return false
        val active = handle ?: throw IOException("Нет раздачи")
        val torrent = info ?: throw IOException("Нет метаданных")
        // The check looks at most 16 MiB ahead. With 4 MiB pieces the end is first + 3, capped at
        // last. Pieces larger than 16 MiB give first itself.
        val carryEnd = (range.first() + ((carryLimit / torrent.pieceLength()).toInt() - 1).coerceAtLeast(0)).coerceAtMost(range.last())
        // If both ends of that span are held, the current storage can serve it and no rotation
        // happens.
        if (active.havePiece(range.first()) && active.havePiece(carryEnd)) return false
        synchronized(storageLock) {
            val currentInfo = info ?: throw IOException("Нет метаданных")
            val old = handle ?: throw IOException("Нет раздачи")
            // rotating stays true until activateStorage clears it; the transition window covers 30
            // s during the swap and 10 s after.
            rotating = true; transitionUntil = SystemClock.elapsedRealtime() + 30_000
            val peerCandidates = (parameters?.peers().orEmpty()).toMutableList()
            // Connected peers' ip strings have their scheme and IPv6 brackets stripped and are
            // split at the last colon; entries that fail to parse are skipped.
            runCatching { old.peerInfo() }.getOrDefault(emptyList()).take(64).forEach { peer ->
                runCatching {
                    val cleaned = peer.ip().removePrefix("tcp://").removePrefix("udp://")
                    val port = cleaned.substringAfterLast(':').toInt()
                    val host = cleaned.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
                    peerCandidates += TcpEndpoint(host, port)
                }
            }
            parameters?.peers(peerCandidates.distinctBy { it.toString() }.take(64))
            val now = SystemClock.elapsedRealtime()
            // Pieces are copied before discardStorage deletes the files that hold them.
            val carried = carryWindow(old, range, currentInfo)
            discardStorage(old, currentInfo)
            activateStorage(range, startup = false, reuse = null)
            // Carried pieces are written into the new storage so they need not be downloaded
            // again.
            carried.forEach { (piece, bytes) -> handle?.addPiece(piece, bytes) }
            transitionUntil = SystemClock.elapsedRealtime() + 10_000
            Log.i("HapBoxCache", "rotated generation=$storageGeneration old_storage_deleted=true carryBytes=${carried.values.sumOf { it.size.toLong() }} handoffMs=${SystemClock.elapsedRealtime() - now} peerHints=${parameters?.peers()?.size}")
            return true
        }
    }

    // Returns nothing unless the window's first piece is held. After a flush, reads consecutive
    // held pieces from the selected file, stopping at the first missing piece, at a piece outside
    // the file, or at 16 MiB. With 4 MiB pieces that is at most 4 pieces.
    private fun carryWindow(old: TorrentHandle, range: PieceRange, torrent: TorrentInfo): Map<Int, ByteArray> {
        if (!old.havePiece(range.first())) return emptyMap()
        val flushed = CountDownLatch(1); carryFlush.set(flushed)
        try { old.flushCache(); awaitControl(flushed, "Сохранение следующих фрагментов") } finally { carryFlush.set(null) }
        val storage = torrent.files(); val start = storage.fileOffset(selectedIndex); val end = start + storage.fileSize(selectedIndex)
        var bytes = 0L; val result = mutableMapOf<Int, ByteArray>()
        RandomAccessFile(selectedPath ?: return emptyMap(), "r").use { file ->
            for (piece in range.first()..range.last()) {
                val pieceOffset = piece.toLong() * torrent.pieceLength(); val size = minOf(torrent.pieceLength().toLong(), torrent.totalSize() - pieceOffset).toInt()
                if (!old.havePiece(piece) || pieceOffset < start || pieceOffset + size > end || (bytes + size) > carryLimit) break
                // selectedPath holds only this file, so the piece's file position is its torrent
                // offset minus the file's start.
                val data = ByteArray(size); file.seek(pieceOffset - start); file.readFully(data); bytes += size; result[piece] = data
            }
        }
        return result
    }

    // Closes the reader, removes the torrent with its files and waits for the deletion alert. It
    // then waits until the session drops the infohash and deletes every buffer directory under
    // root. Any step can throw IOException.
    private fun discardStorage(old: TorrentHandle, torrent: TorrentInfo) {
        mediaFile?.close(); mediaFile = null
        val deleted = CountDownLatch(1); deleteFailure = null; deletion.set(deleted)
        try {
            manager.remove(old, SessionHandle.DELETE_FILES.or_(SessionHandle.DELETE_PARTFILE)); handle = null
            awaitControl(deleted, "Очистка буфера")
            deleteFailure?.let { throw IOException("Не удалось очистить буфер: $it") }
            waitRemoved(torrent)
        } finally { deletion.set(null) }
        root.listFiles()?.filter { it.isDirectory && it.name.startsWith("buffer-") }?.forEach { if (!it.deleteRecursively()) throw IOException("Не удалось удалить старый буфер") }
    }

    fun storageTransitionActive(): Boolean = SystemClock.elapsedRealtime() < transitionUntil

    override fun read(position: Long, target: ByteArray, offset: Int, length: Int) {
        // One descriptor stays open across reads.
        synchronized(storageLock) {
            if (closed.get()) throw IOException("Сессия закрыта")
            // The file is opened on the first read and stays open until storage is discarded or
            // the session closes; a short file makes readFully throw.
            val active = mediaFile ?: RandomAccessFile(selectedPath ?: throw IOException("Нет видеофайла"), "r").also { mediaFile = it }
            active.seek(position)
            active.readFully(target, offset, length)
        }
    }

    // Counts allocated 512-byte blocks rather than file length, so sparse files count only what
    // was written; stat failures count as zero.
    private fun allocatedBytes(): Long = root.walkTopDown().filter { it.isFile }.sumOf {
        runCatching { Os.stat(it.absolutePath).st_blocks * 512L }.getOrDefault(0L)
    }

    // Exceeding capacity sets failure, which stops streaming at the next check. Otherwise the
    // cache counts as full within safety() bytes of capacity or when free space drops below 512
    // MiB. With capacity 1000 MiB and safety 128 MiB, that is from 872 MiB.
    private fun checkDiskPressure(policy: RotatingCachePolicy): Boolean {
        val allocated = allocatedBytes(); peakAllocated = maxOf(peakAllocated, allocated)
        if (allocated > policy.capacity()) {
            failure = "Дисковый буфер превысил лимит; загрузка остановлена"
            return true
        }
        return allocated >= policy.capacity() - policy.safety() || root.usableSpace < 512L shl 20
    }

    fun cacheEvidence(): String = "generation=$storageGeneration allocated=${allocatedBytes()} peak=$peakAllocated limit=${cachePolicy?.capacity() ?: 0L} verified=${cachePolicy?.bytes() ?: 0L}"

    // Does nothing for a held piece or with no handle. A zero deadline gives top priority;
    // deadlines up to 2000 ms are set and longer ones are cleared.
    override fun prioritize(piece: Int, deadlineMs: Int) {
        if (closed.get()) throw IOException("Сессия закрыта")
        handle?.takeIf { !it.havePiece(piece) }?.let {
            it.piecePriority(piece, if (deadlineMs == 0) Priority.TOP_PRIORITY else Priority.DEFAULT)
            if (deadlineMs <= 2000) it.setPieceDeadline(piece, deadlineMs) else it.resetPieceDeadline(piece)
        }
    }

    // Returns a piece to ignored with no deadline.
    override fun clearPriority(piece: Int) { handle?.apply { resetPieceDeadline(piece); piecePriority(piece, Priority.IGNORE) } }

    // A piece counts as readable only after a cache flush covering it has completed.
    override fun readable(piece: Int): Boolean {
        // failure is rethrown first, so the streaming engine sees a stop even when the piece was
        // flushed earlier.
        failure?.let { throw IOException(it) }
        val active = handle ?: return false
        if (closed.get()) throw IOException("Сессия закрыта")
        synchronized(lock) { if (piece in flushed) return true }
        if (!active.havePiece(piece)) return false
        synchronized(lock) {
            if (piece !in flushed) {
                // Only one flush is in flight at a time; other held pieces return false until the
                // listener clears pending. The snapshot bits plus this piece are marked flushed
                // together when the flush completes.
                if (pending == null) {
                    pending = piece
                    pendingFlush = (cachePolicy?.snapshot() ?: BitSet()).apply { set(piece) }
                    active.flushCache()
                }
                return false
            }
        }
        return true
    }

    fun transportEvidence(): String {
        val peers = handle?.peerInfo().orEmpty()
        // Web and HTTP seed connections are counted separately from standard peers, to show
        // whether peerOnly holds.
        val web = peers.count { it.connectionType() == PeerInfo.ConnectionType.WEB_SEED || it.connectionType() == PeerInfo.ConnectionType.HTTP_SEED }
        val standard = peers.filter { it.connectionType() == PeerInfo.ConnectionType.STANDARD_BITTORRENT }
        return "peerOnly=$peerOnly webConnections=$web standardConnections=${standard.size} peerPayloadBytes=${standard.sumOf { it.totalDownload() }} downloaded=${handle?.status()?.totalDone() ?: 0L}"
    }

    // Merge the currently connected peers, fastest first, with the stored ones.
    private fun rememberPeers(h: TorrentHandle, params: AddTorrentParams) {
        // Connected peers come first, fastest first, followed by stored ones; unparsable addresses
        // are skipped and the list is capped at 64.
        val connected = runCatching { h.peerInfo().sortedByDescending { it.downSpeed() }.mapNotNull { runCatching {
            val cleaned = it.ip().removePrefix("tcp://").removePrefix("udp://")
            TcpEndpoint(cleaned.substringBeforeLast(':').removePrefix("[").removeSuffix("]"), cleaned.substringAfterLast(':').toInt())
        }.getOrNull() } }.getOrDefault(emptyList())
        params.peers((connected + params.peers()).distinctBy { it.toString() }.take(64))
    }

    override fun progress(piece: Int): Long {
        val active = handle ?: return 0L
        // A held piece reports a full piece length even when it is the shorter last piece.
        if (active.havePiece(piece)) return info?.pieceLength()?.toLong() ?: 1L
        // Each finished or writing block counts 16 KiB; for example, 10 finished and 2 writing
        // give 196,608 bytes.
        return active.downloadQueue.firstOrNull { it.pieceIndex() == piece }?.let {
            (it.finished() + it.writing()).toLong() * 16_384L
        } ?: 0L
    }

    // Read-only diagnostic summary for one player-demanded piece.
    override fun describe(piece: Int): String {
        // Reads handle state, flush bookkeeping and counters for a log line; changes nothing.
        val active = handle ?: return "нет активной раздачи"
        val peers = active.peerInfo()
        val activePeers = peers.count { it.downSpeed() > 0 }
        val availability = runCatching { active.pieceAvailability().getOrNull(piece) ?: 0 }.getOrDefault(0)
        return "piece=$piece availablePeers=$availability activePeers=$activePeers/${peers.size} received=${progress(piece)} have=${active.havePiece(piece)} flushed=${synchronized(lock) { piece in flushed }} pending=${synchronized(lock) { pending }} peerDisconnects=${peerDisconnects.get()}"
    }

    fun health(): TransferHealth {
        val active = handle ?: return TransferHealth(0, -1, 0, 0, 0, manager.dhtNodes())
        val status = active.status()
        val currentPiece = demandedPiece
        val availability = if (currentPiece >= 0) runCatching { active.pieceAvailability().getOrNull(currentPiece) ?: 0 }.getOrDefault(0) else 0
        val now = SystemClock.elapsedRealtime()
        // When the demanded piece is missing and no connected peer has it, announces are forced at
        // most once every 15 s.
        if (currentPiece >= 0 && !active.havePiece(currentPiece) && availability == 0 && now >= nextPayloadDiscovery) {
            nextPayloadDiscovery = now + 15_000
            active.forceDHTAnnounce(); active.forceReannounce(); active.forceLSDAnnounce()
            networkEvent("payload_discovery_retry", "dht=${manager.dhtNodes()} known=${status.listPeers()} connected=${status.numPeers()} piece=$currentPiece")
        }
        return TransferHealth(status.totalPayloadDownload(), currentPiece, if (currentPiece >= 0) progress(currentPiece) else 0, availability, status.numPeers(), manager.dhtNodes())
    }

    fun stats(): String {
        // After close a placeholder is returned instead of touching the stopped session.
        if (closed.get()) return "Сессия закрыта"
        val active = handle ?: return "Ожидание файла"
        val status = active.status()
        val peers = active.peerInfo()
        val demandedPiece = demandedPiece
        // Progress as a percent of piece length, capped at 99; for example, 3 MiB of a 4 MiB piece
        // shows 75.
        val demand = if (demandedPiece >= 0 && !active.havePiece(demandedPiece)) {
            val readablePercent = progress(demandedPiece) * 100L
            " · нужный блок ${(readablePercent / (info?.pieceLength() ?: 1)).coerceAtMost(99)}%"
        } else ""
        // Peers counted as contributing are those that downloaded data and send now, counted only
        // while the payload rate is nonzero.
        return "${status.downloadPayloadRate() / 1024} КБ/с данных · дают " +
            "${if (status.downloadPayloadRate() != 0) peers.count { it.totalDownload() > 0 && it.downSpeed() > 0 } else 0}/${peers.size} · " +
            "буфер ${cachePolicy?.bytes()?.div(1 shl 20) ?: 0}/${cachePolicy?.capacity()?.div(1 shl 20) ?: 0} МиБ$demand"
    }

    override fun close() {
        // compareAndSet makes close run once even if called repeatedly or concurrently.
        if (!closed.compareAndSet(false, true)) return
        // Taking storageLock waits for any read in progress before the file is closed.
        synchronized(storageLock) { mediaFile?.close(); mediaFile = null }
        runCatching {
            // Peer hints and session state are saved before stop; failures here are ignored so
            // shutdown continues.
            handle?.let { active -> parameters?.let { rememberPeers(active, it); hints.put(it) } }
            hints.state(manager.saveState())
        }
        Log.i("HapBoxNetwork", "session_summary ${connectionEvidence()}")
        val stopStarted = System.nanoTime()
        manager.stop()
        Log.i("HapBoxNetwork", "session_stopped elapsedMs=${(System.nanoTime() - stopStarted) / 1_000_000}")
        manager.removeListener(listener)
        // root is deleted only after the session has stopped, then removed from the registry.
        root.deleteRecursively(); unregister(root)
    }

    companion object {
        /**
         * Canonical paths of the roots of live sessions in this process.
         */
        private val activeRoots = mutableSetOf<String>()
        /**
         * Deletes direct children of owned that no live session has registered; sharing the
         * companion monitor with register keeps a new root from being deleted while it is created.
         */
        @Synchronized fun cleanStale(owned: File) {
            owned.listFiles()?.forEach { if (it.canonicalFile.parentFile == owned.canonicalFile && it.canonicalPath !in activeRoots) it.deleteRecursively() }
        }
        @Synchronized private fun register(root: File) { check(root.mkdirs() || root.isDirectory); activeRoots += root.canonicalPath }
        @Synchronized private fun unregister(root: File) { activeRoots -= root.canonicalPath }
    }
}
