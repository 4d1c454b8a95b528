package norterex;

import java.util.List;

/**
 * A source of review data for the review tree and the branch tree.
 */
public interface ReviewExtension {

    void load(ReviewTree tree, ReviewListener reviewListener, Connection connection);

    void collect(List nodes, SectionTree tree);

    void collectIds(ReviewTree reviewTree, MultiMap commitToReviewItemsMap, MultiMap sectionToReviewsMap);

    RefPair getReviewId(TreeNode node);

    ReviewCategory getCategory(ReviewKey key);

    void visit(ReviewVisitor visitor);
}
