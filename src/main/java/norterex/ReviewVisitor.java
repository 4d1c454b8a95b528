package norterex;

/**
 * Visitor of a review extension's data.
 */
public interface ReviewVisitor {
}
