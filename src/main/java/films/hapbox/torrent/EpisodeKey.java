/*
 * Holds a season and episode pair parsed from free text, ordered by season then episode and
 * printed as S01E02.
 */
package films.hapbox.torrent;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record EpisodeKey(int season, int episode) implements Comparable<EpisodeKey> {

    /**
     * Matches forms such as S01E02, s1.e2 or S01 - E02; the lookbehind rejects an "s" inside a
     * word and the lookahead rejects longer digit runs, so S01E1234 does not match at all.
     */
    private static final Pattern SE =
            Pattern.compile("(?i)(?<![a-z0-9])s(\\d{1,2})[ ._-]*e(\\d{1,3})(?!\\d)");
    /**
     * Matches the 1x02 form under the same word and digit boundaries.
     */
    private static final Pattern X =
            Pattern.compile("(?i)(?<![a-z0-9])(\\d{1,2})x(\\d{1,3})(?!\\d)");

    public EpisodeKey {
        if (season < 0 || season > 99 || episode < 0 || episode > 999) {
            throw new IllegalArgumentException();
        }
    }

    public static EpisodeKey parse(String text) {
        // SE is tried on the whole text first, so an SxxEyy anywhere wins over an earlier NxM.
        for (Pattern pattern : new Pattern[]{SE, X}) {
            Matcher matcher = pattern.matcher(text);
            // A match with a season over 99 cannot occur, since the groups allow at most two and
            // three digits.
            if (matcher.find()) {
                return new EpisodeKey(
                        Integer.parseInt(matcher.group(1)),
                        Integer.parseInt(matcher.group(2)));
            }
        }
        return null;
    }

    @Override
    public int compareTo(EpisodeKey other) {
        int bySeason = Integer.compare(season, other.season);
        return bySeason != 0 ? bySeason : Integer.compare(episode, other.episode);
    }

    @Override
    public String toString() {
        // Episodes from 100 print with three digits, as in S01E100.
        return String.format(Locale.ROOT, "S%02dE%02d", season, episode);
    }
}
