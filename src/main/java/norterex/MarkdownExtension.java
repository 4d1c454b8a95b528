package norterex;

import java.util.List;
import java.util.Map;

/**
 * Supplies the extra nodes (pull requests) of the branch tree.
 */
public interface MarkdownExtension {

    List buildReviews(List refs, Map cachedNodes, Connection connection);
}
