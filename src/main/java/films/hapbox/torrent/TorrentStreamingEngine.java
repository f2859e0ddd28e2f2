/*
 * Serves blocking reads of one file inside a torrent. Each read asks the backend to prioritise
 * pieces from the position through a read-ahead window, waits until the first of them is readable,
 * then copies bytes up to that piece's end from a local file or the backend. The last window is
 * kept between reads, so pieces that stay in it keep their priority and pieces that leave it are
 * cleared. Reads are synchronized with each other and with close, while cancelReads and close set
 * a flag that the wait loop polls.
 */
package films.hapbox.torrent;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TorrentStreamingEngine implements AutoCloseable {

    /**
     * Torrent-side operations the engine calls, with defaults for backends that never restart
     * windows, report progress or read storage directly.
     */
    public interface Backend extends AutoCloseable {
        boolean readable(int piece) throws IOException;

        /**
         * The engine treats true as a restart and prioritises every piece in the range again.
         */
        default boolean beginWindow(PieceRange range) throws IOException {
            return false;
        }

        /**
         * The engine passes 250 ms per step after the window's first piece, so the first piece
         * gets 0.
         */
        void prioritize(int piece, int milliseconds) throws IOException;

        /**
         * The wait loop restarts its timeout whenever this value grows; with the default 0 the
         * timeout runs from the first poll.
         */
        default long progress(int piece) throws IOException {
            return 0L;
        }

        default String describe(int piece) {
            return "";
        }

        void clearPriority(int piece) throws IOException;

        /**
         * Used only when no local container file was given.
         */
        default void read(long position, byte[] buffer, int offset, int length) throws IOException {
            throw new IOException("No storage reader");
        }

        @Override
        void close() throws IOException;
    }

    private final Backend backend;
    private final RandomAccessFile file;
    private final long offset;
    private final long size;
    private final int pieceLength;
    private final long readAheadBytes;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Starts empty, so the first read prioritises its whole range and clears nothing.
     */
    private PieceRange window = new PieceRange(0, -1);

    public TorrentStreamingEngine(
            Backend backend,
            long torrentFileOffset,
            long fileSize,
            int pieceLength) throws IOException {
        this(backend, null, torrentFileOffset, fileSize, pieceLength);
    }

    public TorrentStreamingEngine(
            Backend backend,
            File localContainer,
            long torrentFileOffset,
            long fileSize,
            int pieceLength) throws IOException {
        this(backend, localContainer, torrentFileOffset, fileSize,
                pieceLength, 8L * 1024L * 1024L);
    }

    public TorrentStreamingEngine(
            Backend backend,
            File localContainer,
            long torrentFileOffset,
            long fileSize,
            int pieceLength,
            long readAheadBytes) throws IOException {
        if (readAheadBytes <= 0) {
            throw new IllegalArgumentException();
        }
        this.readAheadBytes = readAheadBytes;
        if (torrentFileOffset < 0 || fileSize < 0 || pieceLength <= 0) {
            throw new IllegalArgumentException();
        }
        this.backend = backend;
        // Reads later seek by the position within the file, not by torrent offset, so the
        // container must hold this file's bytes from its start.
        this.file = localContainer == null ? null : new RandomAccessFile(localContainer, "r");
        this.offset = torrentFileOffset;
        this.size = fileSize;
        this.pieceLength = pieceLength;
    }

    /**
     * Returns -1 at the end, 0 for a zero length, otherwise at most length bytes, never past the
     * first piece's end; it throws SocketTimeoutException when that piece stops progressing.
     */
    public synchronized int read(long position, byte[] buffer, int bufferOffset, int length, Duration timeout)
            throws IOException {
        Objects.checkFromIndexSize(bufferOffset, length, buffer.length);
        if (position < 0 || position > size || timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException();
        }
        if (closed.get()) {
            throw new IOException("Stream closed");
        }
        if (length == 0) {
            return 0;
        }
        if (position == size) {
            return -1;
        }

        long absolute = Math.addExact(offset, position);
        long fileLeft = size - position;
        int wanted = (int) Math.min(length, fileLeft);
        // With offset 1000, position 3000 and 4096-byte pieces, absolute is 4000 and only 96 bytes
        // are returned, since only the first piece is awaited.
        int pieceRemaining = (int) (pieceLength - absolute % pieceLength);
        int toReturn = Math.min(wanted, pieceRemaining);

        PieceRange range = PieceRange.of(
                offset, size, position, Math.min(readAheadBytes, size - position), pieceLength);
        boolean restartedWindow = backend.beginWindow(range);
        // The first piece is prioritised again even if it was already in the window, because its
        // rank is now 0.
        if (restartedWindow || !range.equals(window)) {
            for (int piece = range.first(); piece <= range.last(); piece++) {
                if (restartedWindow || piece < window.first() || piece > window.last()
                        || piece == range.first()) {
                    int rank = piece - range.first();
                    backend.prioritize(piece, Math.multiplyExact(rank, 250));
                }
            }
            // Pieces behind or beyond the new range lose their priority.
            for (int piece = window.first(); piece <= window.last(); piece++) {
                if (piece < range.first() || piece > range.last()) {
                    backend.clearPriority(piece);
                }
            }
            window = range;
        }

        // Wait for the first piece; the timeout restarts whenever its download makes progress.
        long start = System.nanoTime();
        long limit = timeout.toNanos();
        // Progress can extend the wait only up to this cap, at least three minutes; a 10 s timeout
        // caps at 3 minutes, a 5 minute timeout at 5.
        long maximum = Math.max(limit, Duration.ofMinutes(3).toNanos());
        long next = start;
        long lastProgressTime = start;
        long lastBytes = -1;
        while (!backend.readable(range.first())) {
            if (closed.get()) {
                throw new IOException("Stream closed");
            }
            long now = System.nanoTime();
            if (now >= next) {
                // A restart means earlier priorities were lost, so every piece is prioritised
                // again and the progress baseline resets.
                if (backend.beginWindow(range)) {
                    for (int piece = range.first(); piece <= range.last(); piece++) {
                        backend.prioritize(piece, Math.multiplyExact(piece - range.first(), 250));
                    }
                    lastProgressTime = System.nanoTime();
                    lastBytes = -1;
                }
                long current = backend.progress(range.first());
                if (current > lastBytes) {
                    lastBytes = current;
                    lastProgressTime = now;
                }
                // Polls every 250 ms or every half timeout, whichever is shorter, so a 100 ms
                // timeout polls every 50 ms.
                next = now + Math.min(250_000_000L, limit / 2L);
            }
            if (now - lastProgressTime >= limit || now - start >= maximum) {
                throw new SocketTimeoutException(
                        "Нет прогресса нужного фрагмента. " + backend.describe(range.first()));
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        // A close requested during the wait makes the read fail instead of returning data.
        if (closed.get()) {
            throw new IOException("Stream closed");
        }
        // Reading only toReturn bytes keeps the copy inside the piece that was just found
        // readable.
        if (file == null) {
            backend.read(position, buffer, bufferOffset, toReturn);
        } else {
            file.seek(position);
            file.readFully(buffer, bufferOffset, toReturn);
        }
        return toReturn;
    }

    public long size() {
        return size;
    }

    /**
     * Sets the flag without taking the lock, so a blocked read sees it within one 25 ms sleep;
     * resources stay open.
     */
    public void cancelReads() {
        closed.set(true);
    }

    @Override
    public void close() throws IOException {
        closed.set(true);
        synchronized (this) {
            try {
                if (file != null) {
                    file.close();
                }
            } finally {
                backend.close();
            }
        }
    }
}
