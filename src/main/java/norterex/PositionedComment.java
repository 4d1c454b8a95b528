package norterex;

import java.util.List;

public class PositionedComment extends AbstractComment implements CommentRow {
  // Fields =====================================================================

  private final int position;

  // Setup ======================================================================

  public PositionedComment(CommentRecord source, List lines, boolean editable, boolean visible, boolean hidden, MarkdownOptions options) {
    super(source, lines, editable, visible, hidden, options);

    // The position is unboxed to int, so a null position throws NullPointerException while the
    // comment is being constructed.
    position = source.getPosition();
  }

  // Implemented ================================================================

  @Override
  public int getPosition() {
    return position;
  }

  /**
   * Only the visible flag decides list visibility. The separate hidden flag is not consulted.
   */
  @Override
  public boolean isVisibleInList() {
    return isVisible();
  }
}
