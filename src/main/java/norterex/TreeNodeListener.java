package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/** One check or radio menu item of a NodeModel; choosing it applies the model to the subclass. */
public abstract class TreeNodeListener
{
	private final NodeModel node;
	private boolean checkable;
	private boolean radio;
	private boolean selected;
	private boolean enabled = true;
	private MenuItem item;

	protected TreeNodeListener( NodeModel node )
	{
		this.node = node;
	}

	protected void setCheckable( boolean checkable )
	{
		this.checkable = checkable;
	}

	protected void setRadioStyle( boolean radio )
	{
		this.radio = radio;
	}

	protected void setSelected( boolean selected )
	{
		this.selected = selected;
		if( item != null && !item.isDisposed() )
			item.setSelection( selected );
	}

	/** Enabled iff the subclass accepts the model. */
	public void updateSelected()
	{
		enabled = acceptsObject( node );
		if( item != null && !item.isDisposed() )
			item.setEnabled( enabled );
	}

	protected abstract void applyNodeObject( Object value );

	protected abstract boolean acceptsObject( Object value );

	public MenuItem createItem( Menu menu, String text )
	{
		item = new MenuItem( menu, radio ? SWT.RADIO : checkable ? SWT.CHECK : SWT.PUSH );
		item.setText( text );
		item.setSelection( selected );
		item.setEnabled( enabled );
		item.addListener( SWT.Selection, e -> {
			// A radio group also reports the item losing the selection.
			if( radio && !item.getSelection() )
				return;
			if( acceptsObject( node ) )
			{
				applyNodeObject( node );
				node.updateAll();
			}
		} );
		return item;
	}
}
