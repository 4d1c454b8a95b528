package norterex;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the property codecs of pull requests and their comments: reads and writes the author,
 * stored in Git ident form under "author".
 */
public abstract class PullRequestBase {
    protected static final Logger LOGGER = LoggerFactory.getLogger("norterex.review.pullRequest");
    protected static final Logger logger = LOGGER;

    private ItemContext author;

    protected PullRequestBase(@Nullable CommentContent content) {
        if (content != null) {
            author = PullRequestEntry.parseIdent(content.get("author"));
        }
    }

    public boolean isValid() {
        return author != null;
    }

    public void setAuthor(ItemContext author) {
        this.author = author;
    }

    public ItemContext getAuthor() {
        return author;
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("author", new PersonIdent(author.getName(), author.getEmail(), author.getDate().toInstant(), ZoneId.systemDefault()).toExternalString());
        return map;
    }

    public Map toProperties() {
        return toMap();
    }
}
