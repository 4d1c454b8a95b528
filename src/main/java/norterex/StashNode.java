/*
 * Tree row for one stash entry, shown at depth 0 with no children and no icon. Its label is the
 * stash commit's message, which render prefixes with the formatted commit date. Its details list
 * the stash name, the message, the summary and the formatted id. Equality uses the stash name plus
 * the commit id, while hashCode uses the commit id alone, so equal nodes always hash alike.
 */
package norterex;

import java.util.LinkedList;
import java.util.List;

import com.syntevo.q.gui.Icon;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.TextStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StashNode extends CommitNode {
	private final StashRef ref;

	public StashNode( @NotNull StashRef ref ) {
		super( ref.getCommit() );
		this.ref = ref;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public Object getValue() {
		return ref.getName();
	}

	@Override
	public String getRefName() {
		// The ref name shown is the commit message, not the stash name; getValue and toString
		// return the stash name instead.
		return ref.getCommit().getMessage();
	}

	public String getDisplayName() {
		return getRefName();
	}

	@Override
	public int hashCode() {
		return ref.getCommit().getId().hashCode();
	}

	@Override
	public boolean equals( Object obj ) {
		if ( obj == null || obj.getClass() != StashNode.class )
			return false;
		StashNode node = (StashNode)obj;
		return ref.getName().equals( node.ref.getName() ) &&
		       getCommitInfo().getId().equals( node.getCommitInfo().getId() );
	}

	@Override
	public String toString() {
		return ref.getName();
	}

	@Override
	public boolean isExpandable() {
		return false;
	}

	@Override
	@Nullable
	public Icon getIcon() {
		return null;
	}

	@Override
	public synchronized void render( @NotNull SectionModel model,
	                                 @NotNull StyledTextBuilder r,
	                                 @NotNull RenderContext options ) {
		// The style in effect on entry is set again before the message, so the message is written
		// in that style even if the date part left another one active.
		TextStyle mainColor = r.getStyle();

		r.addGap( 16 );
		r.append( DateFormatter.format(
			getCommitInfo().getDate(),
			options ) );
		r.append( ": " );

		r.setStyle( mainColor );

		r.append( getRefName() );
	}

	@Override
	public synchronized String getTitle() {
		return getRefName();
	}

	@Override
	protected synchronized List buildChildren( @NotNull RenderContext options ) {
		List list = new LinkedList();
		Commit commit = getCommitInfo();
		list.add( createProperty( "Stash", ref.getName() ) );
		list.add( createProperty( "Commit Message", commit.getMessage() ) );
		list.add( createFormattedProperty( Labels.getSummaryLabel(), getCommitInfo().getSummary(), options ) );
		list.add( createProperty( Labels.getIdLabel(), CommitFormat.format( commit.getId() ) ) );
		return list;
	}

	/**
	 * Returns the commit's id string, not a commit object.
	 */
	public String getCommit() {
		return ref.getCommit().getId();
	}
}
