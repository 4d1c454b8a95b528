package norterex;

import java.util.List;

/**
 * Receives the list of pull requests once all pages are read.
 */
interface PageCallback {
    void onPage(List items);
}
