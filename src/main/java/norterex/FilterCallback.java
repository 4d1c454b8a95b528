/*
 * Receives the set of branches that passed a ref filter.
 */
package norterex;

import java.util.Set;

public interface FilterCallback {
    void filtered(Set<Branch> refs);
}
