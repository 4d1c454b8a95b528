package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.syntevo.common.gui.DetailsPanel;
import com.syntevo.common.gui.PopupMenuBuilder;
import com.syntevo.q.gui.Icon;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.q.gui.UiThread;

/**
 * The Branches panel: the refs of the window's repository as sections and rows (a queued
 * GitTagBranchBrowser refresh), the selected entry's details below. It refreshes when created and
 * when the window's location changes, except for the change its own refresh publishes.
 */
public final class BranchesPanel implements SwitchablePanel, RefreshListener
{
	private static final String MODEL = "model";

	private final Connection windowConnection;
	private final ConnectionFactory connectionFactory;
	final ActionList2 actions;
	final PullRequestContext context;
	private final ReviewProvider reviewProvider;
	private final RenderContext renderContext;
	private final RefGraphBuilder builder;
	private final SashForm control;
	private final Tree tree;
	private final DetailsPanel details;
	private RefListing lastListing;
	private boolean filled;
	private TreeItem sameKey, current, preferred;
	PullRequestsPanel pullRequests;

	public BranchesPanel( Composite parent, Connection windowConnection, ConnectionFactory connectionFactory, ActionList2 actions,
			PullRequestContext context, ReviewProvider reviewProvider )
	{
		this.windowConnection = windowConnection;
		this.connectionFactory = connectionFactory;
		this.actions = actions;
		this.context = context;
		this.reviewProvider = reviewProvider;
		this.renderContext = context.getUserResolver();
		this.builder = new RefGraphBuilder( true, true, false, false,
				new RefVisibility( Config.getBoolean( "norterex.showMetaRefs", false ) ), reviewProvider::collect );
		control = new SashForm( parent, SWT.VERTICAL );
		tree = new Tree( control, SWT.SINGLE | SWT.BORDER );
		details = new DetailsPanel( control );
		control.setWeights( new int[] { 3, 1 } );
		tree.addListener( SWT.Selection, e -> showDetails( (TreeItem)e.item, details, renderContext ) );
		installMenu( tree );
		// Queued after the other listeners' jobs, so a review load asked for by the same change runs first.
		getLocation().addListener( l -> {
			if( !PublishRefresh.isPublishing() )
				UiThread.invokeLater( this::refresh );
		} );
	}

	@Override
	public Control getControl()
	{
		return control;
	}

	/** Adds View → "Refresh Branches" (F5). */
	public MenuItem addRefreshItem( Menu menu )
	{
		final MenuItem item = new MenuItem( menu, SWT.PUSH );
		item.setText( "Refresh Branches\tF5" );
		item.setAccelerator( SWT.F5 );
		item.addListener( SWT.Selection, e -> refresh() );
		return item;
	}

	/** Queues a refresh that reuses the rows of the last listing. */
	public void refresh()
	{
		if( tree.isDisposed() )
			return;
		final GitTagBranchBrowser browser = new GitTagBranchBrowser( windowConnection, lastListing, connectionFactory, actions.getQueue(),
				this, Config.getBoolean( "norterex.svnExtras", false ), reviewProvider );
		actions.getQueue().submit( ( session, options, handler, listener ) -> {
			browser.refresh( handler );
			return null;
		}, new ActionLabel( browser.getName() ) );
	}

	@Override
	public boolean isCancelled()
	{
		return tree.isDisposed();
	}

	/** Rebuilds the tree, keeping the expanded sections and the selected row. */
	@Override
	public void load( Connection repository, RefListing listing )
	{
		lastListing = listing;
		final SectionTree sections = builder.build( listing );
		final TreeItem[] selection = tree.getSelection();
		final String selectedKey = selection.length == 1 && selection[0].getData() instanceof TreeNode
				? ( (TreeNode)selection[0].getData() ).getKey() : null;
		final Set<String> expanded = new HashSet<>();
		for( TreeItem item : tree.getItems() )
			if( item.getExpanded() && item.getData() instanceof ReviewKey )
				expanded.add( ( (ReviewKey)item.getData() ).getName() );

		tree.setRedraw( false );
		tree.removeAll();
		sameKey = current = preferred = null;
		final List<TreeNode> rootRows = sections.getRows( null, true );
		addRows( null, rootRows, new SectionModel( null, 0, rootRows, rootRows.size() ), false, selectedKey );
		for( ReviewKey key : sections.getSections() )
		{
			final List<TreeNode> rows = sections.getRows( key, true );
			final SectionModel model = new SectionModel( key, 0, rows, rows.size() );
			final TreeItem section = addItem( tree, null, key, model, renderContext );
			addRows( section, rows, model, builder.isPreferredSection( key ), selectedKey );
			for( Object child : builder.getSectionChildren( key ) )
				addItem( tree, section, (ListEntry)child, model, renderContext );
			section.setExpanded( filled ? expanded.contains( key.getName() )
					: builder.isPrimarySection( key ) || key instanceof FlowSection && !( (FlowSection)key ).isCollapsed() );
		}
		filled |= tree.getItemCount() > 0;
		final TreeItem select = sameKey != null ? sameKey : current != null ? current : preferred;
		if( select != null )
			tree.setSelection( select );
		tree.setRedraw( true );
		showDetails( select, details, renderContext );
		if( pullRequests != null )
			pullRequests.load( listing );
	}

	private void addRows( TreeItem parent, List<TreeNode> rows, SectionModel model, boolean isPreferred, String selectedKey )
	{
		for( TreeNode row : rows )
		{
			final TreeItem item = addItem( tree, parent, row, model, renderContext );
			if( row instanceof ExpandableRow && ( (ExpandableRow)row ).isExpandable() )
				for( Object child : builder.getRowChildren( row ) )
					addItem( tree, item, (ListEntry)child, model, renderContext );
			if( sameKey == null && selectedKey != null && selectedKey.equals( row.getKey() ) )
				sameKey = item;
			if( current == null && row instanceof AbstractRow && ( (AbstractRow)row ).isCurrent() )
				current = item;
			if( preferred == null && isPreferred )
				preferred = item;
		}
	}

	RepoLocation getLocation()
	{
		return windowConnection.getSession();
	}

	RenderContext getRenderContext()
	{
		return renderContext;
	}

	/** An item showing the entry's label (its title when the label is empty) and icon. */
	static TreeItem addItem( Tree tree, TreeItem parent, ListEntry entry, SectionModel model, RenderContext renderContext )
	{
		final TreeItem item = parent != null ? new TreeItem( parent, SWT.NONE ) : new TreeItem( tree, SWT.NONE );
		final StyledTextBuilder b = new StyledTextBuilder();
		entry.render( model, b, renderContext );
		item.setText( b.toString().isEmpty() && entry.getTitle() != null ? entry.getTitle() : b.toString() );
		final Icon icon = entry instanceof TreeNode ? ( (TreeNode)entry ).getIcon()
				: entry instanceof ReviewKey ? ( (ReviewKey)entry ).getIcon() : null;
		if( icon != null )
			item.setImage( icon.getImage( tree.getDisplay() ) );
		item.setData( entry );
		item.setData( MODEL, model );
		return item;
	}

	/** The bold title, then the entry's details; empty without an item. */
	static void showDetails( TreeItem item, DetailsPanel details, RenderContext renderContext )
	{
		final StyledTextBuilder b = new StyledTextBuilder();
		if( item != null )
		{
			final ListEntry entry = (ListEntry)item.getData();
			if( entry.getTitle() != null )
			{
				b.appendBold( entry.getTitle() );
				b.newLines( 2 );
			}
			entry.renderDetails( (SectionModel)item.getData( MODEL ), b, renderContext );
		}
		details.setContent( b );
	}

	/** The pull-request actions for a selected pull request or comment. */
	void installMenu( Tree target )
	{
		final Menu menu = new Menu( target );
		target.setMenu( menu );
		menu.addListener( SWT.Show, e -> {
			for( MenuItem item : menu.getItems() )
				item.dispose();
			final TreeItem[] selection = target.getSelection();
			if( selection.length == 1 )
				new PullRequestMenuBuilder( actions, context, context.getSettings() ).populateMenu( List.of( selection[0].getData() ),
						new PopupMenuBuilder( menu ), getLocation() );
		} );
	}
}
