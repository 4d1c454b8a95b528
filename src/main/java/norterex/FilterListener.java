/*
 * Receives the exception that stopped a ref filter.
 */
package norterex;

public interface FilterListener {
    void filterFailed(Exception e);
}
