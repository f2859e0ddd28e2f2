/*
 * Computes the piece range holding a file's last bytes, clamped so a request larger than the file
 * covers the whole file.
 */
package films.hapbox.torrent;

public final class TailProbe {

    private TailProbe() {
    }

    public static PieceRange range(long torrentFileOffset, long fileSize, int pieceLength, long bytes) {
        if (bytes < 0 || fileSize < 0) {
            throw new IllegalArgumentException("Invalid tail probe");
        }
        long length = Math.min(bytes, fileSize);
        return PieceRange.of(torrentFileOffset, fileSize, fileSize - length, length, pieceLength);
    }
}
