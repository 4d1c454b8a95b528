/*
 * Declares what a commit-comments panel asks of its comment source. Comments are listed for all
 * commits, for one commit, for a tree item or for any target. They can be rendered as styled text,
 * in a details panel or on a graphics context. The interface also builds popup menus, adds and
 * deletes comments, and reports whether reviewing and commenting are available. Change listeners
 * are registered through addListener and removeListener.
 */
package norterex;

import java.util.List;

import com.syntevo.common.gui.ChangeListener;
import com.syntevo.common.gui.DetailsPanel;
import com.syntevo.common.gui.PopupMenuBuilder;
import com.syntevo.q.gui.StyledTextBuilder;
import org.eclipse.swt.graphics.GC;

/**
 * What the Commit Comments panel asks of the comments: lists, rendering, menus and actions.
 */
public interface CommitCommentProvider {

    /**
     * Unlike the overloads below, this one is not limited to a single target or commit.
     */
    List getAllComments();

    List getComments(Object target);

    List getComments(Commit commit);

    List getVersionCommentList(TreeItem treeItem);

    String getCommentLabel(Commit commit);

    void renderCommitComments(Commit commit, StyledTextBuilder writer);

    String getCommentText(CommentItem comment);

    boolean isReviewAvailable();

    boolean addComment(Commit commit, RepoLocation context);

    List getCommitActions(TreeItem treeItem);

    boolean deleteComments(List comments);

    boolean deleteComment(CommentItem comment);

    void addListener(ChangeListener listener);

    void removeListener(ChangeListener listener);

    boolean hasComments();

    boolean isEnabled();

    boolean renderComment(CommentRow comment, DetailsPanel panel);

    boolean buildCommentMenu(CommentRow comment, PopupMenuBuilder menu);

    boolean buildMenu(Object target, int y, PopupMenuBuilder menu);

    boolean paintComment(int y, int width, CommentRow comment, GC gc);

    boolean activateComment(CommentRow comment);

    boolean isCommentingEnabled();

    boolean isSelectable(Branch target, Branch branch);

    boolean showCommentDiff(RepoLocation repo, Branch target, Branch branch);

    void drawComments(List comments, PopupMenuBuilder menu);
}
