/*
 * An inclusive range of piece indices covering a byte window of one file inside a torrent, where
 * last below first means empty.
 */
package films.hapbox.torrent;

public record PieceRange(int first, int last) {

    public static PieceRange of(
            long torrentFileOffset,
            long fileSize,
            long position,
            long readAhead,
            int pieceLength) {
        if (torrentFileOffset < 0 || fileSize < 0 || position < 0 || position > fileSize
                || readAhead < 0 || pieceLength <= 0) {
            throw new IllegalArgumentException("Invalid byte range");
        }
        // With offset 1000, position 0, read-ahead 5000 and 4096-byte pieces, start is 1000 and
        // end 5999, giving pieces 0 to 1.
        long length = Math.min(readAhead, fileSize - position);
        if (length == 0) {
            // A zero read-ahead or a position at the end of the file yields the empty range (0,
            // -1).
            return new PieceRange(0, -1);
        }
        long start = Math.addExact(torrentFileOffset, position);
        long end = Math.addExact(start, length - 1);
        return new PieceRange(Math.toIntExact(start / pieceLength), Math.toIntExact(end / pieceLength));
    }

    public boolean empty() {
        return last < first;
    }
}
