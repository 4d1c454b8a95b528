/*
 * Exposes what the comment panel needs from a comment: whether it is visible or editable, its
 * author and date, whether it was added or deleted remotely, its branch, and writers for the
 * summary, the styled body and the plain body.
 */
package norterex;

import java.util.Date;
import java.util.List;

import com.syntevo.q.gui.StyledTextBuilder;

/**
 * A commit comment as the Commit Comments panel shows it.
 */
public interface CommentItem {

    boolean isVisible();

    boolean isEditable();

    String getAuthorName();

    List getLines();

    String getBody();

    ItemContext getAuthor();

    Date getDate();

    boolean isAddedRemotely();

    boolean isDeletedRemotely();

    RepositoryPath getBranch();

    boolean writeSummary(StyledTextBuilder buffer, DateFormatter dateFormatter);

    void writeBody(StyledTextBuilder buffer);

    void writePlainBody(StyledTextBuilder buffer);

    CommentRecord getSource();
}
