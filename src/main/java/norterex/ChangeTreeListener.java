/*
 * Ties one checkable, radio-style tree node to one panel. Applying the node resets the shared
 * PanelSwitcher and then selects this listener's panel. Refreshing the selection marks the node
 * checked while that panel is the switcher's selected one. The constructor registers the listener
 * on its own node.
 */
package norterex;

final class ChangeTreeListener extends TreeNodeListener
{
  private final SwitchablePanel panelOwner;
  private final PanelSwitcher treeState;

  public ChangeTreeListener(NodeModel treeNode, SwitchablePanel panelHolder, PanelSwitcher treeState)
  {
    super(treeNode);

    if (treeNode == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[] { Integer.valueOf(0) }));
    }
    if (panelHolder == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[] { Integer.valueOf(1) }));
    }
    if (treeState == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[] { Integer.valueOf(2) }));
    }
    this.treeState = treeState;
    this.panelOwner = panelHolder;

    setCheckable(true);
    setRadioStyle(true);

    treeNode.addListener(this);
  }

  protected boolean acceptsNode(NodeModel node) {
    if (node == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[] { Integer.valueOf(0) }));
    }
    return true;
  }

  protected void applyNode(NodeModel node)
  {
    if (node == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[] { Integer.valueOf(0) }));
    }
    // The reset comes first, so the selection below starts from the switcher's reset state rather
    // than from whatever it held before.
    this.treeState.reset();

    this.treeState.select(this.panelOwner);
  }

  @Override
  public void updateSelected()
  {
    super.updateSelected();
    // Compared by reference: the node shows as checked only when the switcher's selected panel is
    // this exact panelOwner instance.
    setSelected((this.treeState.getSelected() == this.panelOwner));
  }

  @Override
  protected void applyNodeObject(Object value)
  {
    // Casts without a check, so a value that is not a NodeModel raises ClassCastException here. A
    // null value passes the cast and is then rejected by applyNode's null check.
    applyNode((NodeModel)value);
  }

  @Override
  protected boolean acceptsObject(Object object)
  {
    // acceptsNode returns true for any non-null node, so acceptance depends only on the cast and
    // the null check.
    return acceptsNode((NodeModel)object);
  }
}
