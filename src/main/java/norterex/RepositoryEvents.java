/*
 * Broadcasts a change of the repositories list to each registered listener, each of which marks
 * the background updater's next scan as covering every repository. The copy-on-write list allows
 * registration during a broadcast.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RepositoryEvents {
    private final List<RepositoryEventListener> listeners = new CopyOnWriteArrayList<>();

    public void register(RepositoryEventListener listener) {
        listeners.add(listener);
    }

    public void fire() {
        for (RepositoryEventListener listener : listeners) {
            listener.repositoriesChanged();
        }
    }
}
