/*
 * Matches text against a filter split into lowercase words: the text matches when it contains
 * every word as a substring, so a null or blank filter matches everything. An instance keeps the
 * words parsed by the last update, while the static form parses the filter on each call.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Text filter: every whitespace-separated word of the filter must occur in the text, ignoring case. */
public final class MessageMatcher {
    /**
     * Volatile so that a list replaced by update is seen by threads calling matches; the list is
     * replaced as a whole, not changed in place.
     */
    private volatile List<String> words = List.of();

    public MessageMatcher(PullRequestContext context, ActionExecutor actions) {
    }

    public void update(String filter) {
        words = words(filter);
    }

    public boolean matches(String text) {
        return matches(words, text);
    }

    public static boolean matches(RepoLocation location, String message, String filter) {
        return matches(words(filter), message);
    }

    private static List<String> words(String filter) {
        List<String> words = new ArrayList<>();
        for (String word : (filter == null ? "" : filter).toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static boolean matches(List<String> words, String text) {
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
