/*
 * Counts the bytes of distinct completed pieces and reports when they reach the capacity minus the
 * safety margin; reset starts a new count. The methods touching the piece set and byte count are
 * synchronized, so completions and readers can run on different threads.
 */
package films.hapbox.torrent;

import java.util.BitSet;

public final class RotatingCachePolicy {

    public static final long SYSTEM_RESERVE_BYTES = 512L * 1024L * 1024L;
    public static final long MIN_CAPACITY_BYTES = 256L * 1024L * 1024L;
    public static final long HARD_MAX_BYTES = 3_000_000_000L;

    private final long capacity;
    private final long safety;
    private final BitSet pieces = new BitSet();
    private long bytes;

    public RotatingCachePolicy(long capacity, long safety) {
        if (capacity <= 0 || capacity > HARD_MAX_BYTES || safety < 0 || safety >= capacity) {
            throw new IllegalArgumentException();
        }
        this.capacity = capacity;
        this.safety = safety;
    }

    /**
     * Takes the smallest of the torrent size, 3,000,000,000 and the free space less the 512 MiB
     * reserve, then rounds down to a multiple of 4096. With 1 GiB free and a 5 GB torrent it gives
     * 512 MiB; below 256 MiB it throws, and the message's 768 MiB is the reserve plus that
     * minimum.
     */
    public static long capacity(long torrentBytes, long freeBytes) {
        if (torrentBytes <= 0 || freeBytes < 0) {
            throw new IllegalArgumentException();
        }
        long value = Math.min(torrentBytes, HARD_MAX_BYTES);
        value = Math.min(value, Math.max(0L, freeBytes - SYSTEM_RESERVE_BYTES));
        if (value < MIN_CAPACITY_BYTES) {
            throw new IllegalArgumentException(
                    "Недостаточно места для буфера: освободите хотя бы 768 МиБ");
        }
        return value / 4096L * 4096L;
    }

    /**
     * A piece already counted adds nothing, so repeated completions do not inflate the total; the
     * result is full().
     */
    public synchronized boolean complete(int piece, int bytes) {
        if (piece < 0 || bytes <= 0) {
            throw new IllegalArgumentException();
        }
        if (!pieces.get(piece)) {
            pieces.set(piece);
            this.bytes = Math.addExact(this.bytes, bytes);
        }
        return full();
    }

    public synchronized boolean full() {
        return bytes >= capacity - safety;
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public synchronized BitSet snapshot() {
        return (BitSet) pieces.clone();
    }

    public synchronized long bytes() {
        return bytes;
    }

    public long capacity() {
        return capacity;
    }

    public long safety() {
        return safety;
    }

    public synchronized void reset() {
        pieces.clear();
        bytes = 0;
    }
}
