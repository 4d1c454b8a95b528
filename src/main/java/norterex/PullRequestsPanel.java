package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.syntevo.common.gui.DetailsPanel;

/**
 * The Pull Requests panel: the pull requests of the Branches panel's last listing with their
 * comments, filtered by the text above (CommentFilter), the selected entry's details below.
 */
public final class PullRequestsPanel implements SwitchablePanel
{
	private final BranchesPanel branches;
	private final Composite control;
	private final Text filter;
	private final Tree tree;
	private final DetailsPanel details;
	private final List<PullRequestNode> nodes = new ArrayList<>();
	private RowModel root;

	/** Fills on each load of the given Branches panel. */
	public PullRequestsPanel( Composite parent, BranchesPanel branches )
	{
		this.branches = branches;
		control = new Composite( parent, SWT.NONE );
		control.setLayout( new GridLayout() );
		filter = new Text( control, SWT.SINGLE | SWT.BORDER | SWT.SEARCH );
		filter.setMessage( "Filter" );
		filter.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		final SashForm sash = new SashForm( control, SWT.VERTICAL );
		sash.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		tree = new Tree( sash, SWT.SINGLE | SWT.BORDER );
		details = new DetailsPanel( sash );
		sash.setWeights( new int[] { 3, 1 } );
		tree.addListener( SWT.Selection, e -> BranchesPanel.showDetails( (TreeItem)e.item, details, branches.getRenderContext() ) );
		branches.installMenu( tree );
		filter.addListener( SWT.Modify, e -> {
			if( root != null )
			{
				root.setText( filter.getText() );
				fill();
			}
		} );
		branches.pullRequests = this;
	}

	@Override
	public Control getControl()
	{
		return control;
	}

	/** One row per pull request of the listing's extras and per comment, filtered by the current text. */
	void load( RefListing listing )
	{
		final RenderContext renderContext = branches.getRenderContext();
		nodes.clear();
		root = new RowModel( null, null, renderContext );
		for( TreeNode node : listing.getExtras() )
		{
			if( !( node instanceof PullRequestNode ) )
				continue;
			nodes.add( (PullRequestNode)node );
			root.add( new RowModel( null, node, renderContext ) );
			for( Object comment : ( (PullRequestNode)node ).getChildRows() )
				root.add( new RowModel( null, (ListEntry)comment, renderContext ) );
		}
		new CommentFilter( branches.context, root, branches.actions );
		root.setText( filter.getText() );
		fill();
	}

	/** A pull request is shown when it or one of its comments passes the filter; its passing comments below it. */
	private void fill()
	{
		final Set<ListEntry> visible = new HashSet<>();
		for( RowModel row : root.getVisibleChildren() )
			visible.add( row.getEntry() );
		final List<PullRequestNode> shown = new ArrayList<>();
		for( PullRequestNode node : nodes )
			if( visible.contains( node ) || ( (List<?>)node.getChildRows() ).stream().anyMatch( visible::contains ) )
				shown.add( node );
		final SectionModel model = new SectionModel( null, 0, shown, shown.size() );
		tree.removeAll();
		for( PullRequestNode node : shown )
		{
			final TreeItem item = BranchesPanel.addItem( tree, null, node, model, branches.getRenderContext() );
			for( Object comment : node.getChildRows() )
				if( visible.contains( comment ) )
					BranchesPanel.addItem( tree, item, (ListEntry)comment, model, branches.getRenderContext() );
		}
		BranchesPanel.showDetails( null, details, branches.getRenderContext() );
	}
}
