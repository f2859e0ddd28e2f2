/*
 * Computes a cache size of the torrent bytes plus two pieces plus 64 MiB, throwing on negative
 * input or long overflow.
 */
package films.hapbox.torrent;

public final class CacheBudget {

    private CacheBudget() {
    }

    public static long required(long torrentBytes, int pieceLength) {
        if (torrentBytes < 0 || pieceLength <= 0) {
            throw new IllegalArgumentException();
        }
        return Math.addExact(Math.addExact(torrentBytes, 2L * pieceLength), 64L * 1024L * 1024L);
    }
}
