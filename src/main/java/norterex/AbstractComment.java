/*
 * Wraps a CommentRecord as a displayable comment item. The getters read author, date and text from
 * the record and reject nulls with IllegalStateException, while writeSummary, writeBody and
 * writePlainBody append that data to a StyledTextBuilder. The private writeStatus, shared by the
 * summary and plain-body writers, reads the record source's missing-in and deleted-in sets and
 * appends them as a styled parenthetical. Flags and the line list are fixed at construction; only
 * the parent link can change later, through the package-private setParent.
 */
package norterex;

import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.TextStyle;
import com.syntevo.sc.markdown.MarkdownRenderer;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

abstract class AbstractComment implements CommentItem
{
	// Fields =====================================================================

	private final CommentRecord source;
	/**
	 * Kept as the caller's list without a copy, so getLines returns a read-only view that still
	 * reflects later changes to that list.
	 */
	private final List lines;
	private final boolean editable;
	private final boolean visible;
	private final boolean hidden;
	private final MarkdownOptions options;
	/**
	 * Null until setParent is called; this is the only field that can change after construction.
	 */
	private PositionedComment parent;

	// Setup ======================================================================

	public AbstractComment(CommentRecord source, List lines, boolean editable, boolean visible, boolean hidden, MarkdownOptions options)
	{
		if (source == null)
		{
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		}
		if (lines == null)
		{
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		}
		if (options == null)
		{
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"5"}));
		}
		this.source = source;
		this.lines = lines;
		this.editable = editable;
		this.visible = visible;
		this.hidden = hidden;
		this.options = options;
	}

	// Accessing ==================================================================

	@Override
	public final boolean isVisible()
	{
		return visible;
	}


	@Override
	public final boolean isEditable()
	{
		return editable;
	}


	@Override
	public final String getAuthorName()
	{
		// If getAuthor returns null, this throws NullPointerException before the null check
		// runs.
		String returnString = this.source.getAuthor().getName();
		if (returnString == null)
		{
			throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
		}
		return returnString;
	}


	@Override
	public final List getLines()
	{
		List returnList = Collections.unmodifiableList(this.lines);
		if (returnList == null)
		{
			throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
		}
		return returnList;
	}


	@Override
	public final String getBody()
	{
		String returnString = this.source.getText();
		if (returnString == null)
		{
			throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
		}
		return returnString;
	}


	@Override
	public final ItemContext getAuthor()
	{
		ItemContext returnAuthor = this.source.getAuthor();
		if (returnAuthor == null)
		{
			throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
		}
		return returnAuthor;
	}


	@Override
	public final Date getDate()
	{
		Date returnDate = this.source.getAuthor().getDate();
		if (returnDate == null)
		{
			throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
		}
		return returnDate;
	}

	// Implemented ================================================================

	@Override
	public final String toString()
	{
		return this.source.toString();
	}


	@Override
	public final boolean isAddedRemotely()
	{
		// True whenever the missing-in set is non-null, even if it is empty; isDeletedRemotely
		// below follows the same rule for the deleted-in set.
		return getSource().getSource().getMissingIn() != null;
	}


	@Override
	public final boolean isDeletedRemotely()
	{
		return getSource().getSource().getDeletedIn() != null;
	}


	@Override
	public final RepositoryPath getBranch()
	{
		return getSource().getSource().getFile();
	}


	@Override
	public final boolean writeSummary(StyledTextBuilder buffer, DateFormatter dateFormatter)
	{
		if (buffer == null)
		{
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		}
		if (dateFormatter == null)
		{
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		}
		// Produces text such as "<author> commented on <formatted date>", followed by any status
		// from writeStatus; the method returns true in every case.
		buffer.appendEmphasized(getAuthorName());
		buffer.append(" commented on ");
		buffer.appendEmphasized(dateFormatter.format(getDate()));
		writeStatus(buffer);
		return true;
	}


	@Override
	public final void writeBody(StyledTextBuilder buffer)
	{
		if (buffer == null)
		{
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		}
		// Unlike getBody, this passes the text on without a null check, and unlike writePlainBody
		// it appends no status.
		MarkdownRenderer.render(this.source.getText(), buffer, this.options);
	}


	@Override
	public final void writePlainBody(StyledTextBuilder buffer)
	{
		if (buffer == null)
		{
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		}
		// The status follows the plain text, so the plain body ends with the same parenthetical
		// that writeSummary adds.
		buffer.append(CommentFormatter.toPlainText(this.source.getText()));
		writeStatus(buffer);
	}

	// Utils ======================================================================

	public final CommentRecord getSource() {
		CommentRecord returnCommentRecord = this.source;
		if (returnCommentRecord == null)
		{
			throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
		}
		return returnCommentRecord;
	}

	public final boolean isHidden() {
		return this.hidden;
	}

	public final PositionedComment getParent() {
		return parent;
	}

	/**
	 * Package-private, so only code in this package can attach the comment to its parent.
	 */
	final void setParent(PositionedComment parent) {
		this.parent = parent;
	}

	// Appends the repositories in which the comment is missing or deleted, if any.
	private void writeStatus(StyledTextBuilder buffer)
	{
		Set added = source.getSource().getMissingIn();
		Set deleted = source.getSource().getDeletedIn();
		// With neither set present nothing is written, not even the parentheses.
		if ((added == null) && (deleted == null)) {
			return;
		}
		// Everything up to the closing parenthesis is in secondary style, which setStyle(null)
		// resets at the end so later appends are unaffected.
		buffer.setStyle(TextStyle.SECONDARY);
		buffer.append(" (");
		if (added != null) {
			// An empty but non-null set still writes this label, with no names after it.
			buffer.appendMarked("not yet present in ");
			// Each mapped element is read as a RepositoryRef and written in quotes; the hasNext
			// check puts a comma between names but not after the last, so refs A and B give "not
			// yet present in 'A', 'B'".
			for (Iterator iterator = CollectionUtils.map(added, RefNameMapper.INSTANCE).iterator(); iterator.hasNext();) {
				RepositoryRef repoRef = (RepositoryRef)iterator.next();
				buffer.appendMarked("'" + repoRef.getName() + "'");
				if (iterator.hasNext()) {
					buffer.append(", ");
				}
			}
			if (deleted != null) {
				// A semicolon separates the two parts only when both sets exist, e.g. " (not yet
				// present in 'A'; deleted in 'C')".
				buffer.append("; ");
			}
		}
		if (deleted != null) {
			buffer.appendMarked("deleted in ");
			for (Iterator iterator = CollectionUtils.map(deleted, RefNameMapper.INSTANCE).iterator(); iterator.hasNext();) {
				RepositoryRef repoRef = (RepositoryRef)iterator.next();
				buffer.appendMarked("'" + repoRef.getName() + "'");
				if (iterator.hasNext()) {
					buffer.append(", ");
				}
			}
		}
		buffer.append(")");
		buffer.setStyle(null);
	}
}
