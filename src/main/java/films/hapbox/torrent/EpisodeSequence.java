/*
 * Picks the episode after the current one from the known set: the next number in the same season,
 * otherwise episode 1 of the next season, but only when no later episode of the current season is
 * known.
 */
package films.hapbox.torrent;

import java.util.Collection;

public final class EpisodeSequence {

    private EpisodeSequence() {
    }

    public static EpisodeKey next(EpisodeKey current, Collection<EpisodeKey> episodes) {
        // Season or episode 0 never advances.
        if (current == null || current.season() < 1 || current.episode() < 1) {
            return null;
        }
        // The bound keeps episode + 1 within the constructor's 999 limit.
        if (current.episode() < 999) {
            EpisodeKey inSeason = new EpisodeKey(current.season(), current.episode() + 1);
            if (episodes.contains(inSeason)) {
                return inSeason;
            }
        }
        boolean laterKnownInSeason = episodes.stream()
                .anyMatch(episode -> episode.season() == current.season()
                        && episode.episode() > current.episode());
        if (laterKnownInSeason) {
            // A missing episode inside a season that has later ones is a gap, not a season boundary.
            return null;
        }
        // For S02E05, a set holding S02E08 and S03E01 gives null at the gap check, while a set
        // holding only S03E01 gives S03E01.
        if (current.season() < 99) {
            EpisodeKey nextSeason = new EpisodeKey(current.season() + 1, 1);
            if (episodes.contains(nextSeason)) {
                return nextSeason;
            }
        }
        return null;
    }
}
