/*
 * Collects comment properties as string pairs and hands out copies through build. Person entries
 * are stored in the external form of JGit's PersonIdent. Setting an author removes any editor, so
 * setEditor must come after setAuthor for the editor to be kept.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.Nullable;

/**
 * The stored properties of a commit comment: author, editor, file and the answered comment.
 */
public final class CommentBuilder {

    private final Map<String, String> properties = new HashMap<>();

    public CommentBuilder(@Nullable RepositoryPath file) {
        if (file != null) {
            properties.put("file", file.toString());
        }
    }

    /**
     * Only these five keys are copied from the entry's content, and absent ones are skipped; any
     * other property is dropped.
     */
    public static CommentBuilder forSource(PullRequestEntry e) {
        CommentBuilder builder = new CommentBuilder(null);
        for (String key : new String[]{"author", "editor", "file", "line", "reply-to"}) {
            String value = e.getContent().get(key);
            if (value != null) {
                builder.properties.put(key, value);
            }
        }
        return builder;
    }

    public void setReplyTo(CommentOwner owner) {
        properties.put("reply-to", owner.getKey());
    }

    public void setAuthor(ItemContext author) {
        properties.put("author", toIdent(author));
        properties.remove("editor");
    }

    public void setEditor(ItemContext editor) {
        properties.put("editor", toIdent(editor));
    }

    public Map build() {
        // Returns a copy, so later setter calls do not change maps that were already built.
        return new HashMap<>(properties);
    }

    private static String toIdent(ItemContext person) {
        // The two-argument PersonIdent takes the current time, so the stored string also records
        // when it was set.
        return new PersonIdent(person.getName(), person.getEmail()).toExternalString();
    }
}
