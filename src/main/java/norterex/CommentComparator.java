/*
 * Orders PositionedComment objects by position and, on equal positions, by date, through one
 * shared instance. The raw compare casts both arguments, so any other type throws
 * ClassCastException.
 */
package norterex;

import java.util.Comparator;

class CommentComparator implements Comparator {
  // Fields =====================================================================

  public static final CommentComparator INSTANCE = new CommentComparator();

  // Setup ======================================================================

  private CommentComparator() {
    // Prevent outside initialization
  }

  // Accessing ==================================================================

  public int compareByPositionThenDate(PositionedComment first, PositionedComment second) {
    int byPosition = ObjectUtils.compare(first.getPosition(), second.getPosition());
    if (byPosition != 0)
      return byPosition;

    int byDate = ObjectUtils.compare(first.getDate(), second.getDate());
    if (byDate != 0)
      return byDate;

    // Equal position and date count as equal, so a stable sort such as Collections.sort keeps such
    // comments in their input order.
    return 0;
  }

  // Implemented ================================================================

  // Comparator

  @Override
  public int compare(Object first, Object second) {
    return compareByPositionThenDate((PositionedComment) first, (PositionedComment) second);
  }
}
