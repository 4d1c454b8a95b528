/*
 * Loads the repositories list from settings once, at construction, into a map sorted by absolute
 * directory. Callers read snapshots and add entries. A new entry is written back to settings, and
 * every add fires a list change event. The map is guarded by this object's monitor.
 */
package norterex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The repositories list: {@code repositories.list} names the paths, {@code repository.<path>} =
 * enabled|disabled says whether each is updated in the background.
 */
public final class RepositoryManager {
    private final SettingsStore settings;
    private final RepositoryEvents events;
    private final TreeMap<File, Repository> repositories = new TreeMap<>();

    public RepositoryManager(SettingsStore settings, RepositoryEvents events) {
        this.settings = settings;
        this.events = events;
        for (String path : Tokenizer.split(settings.get("repositories.list", ""), File.pathSeparator, false)) {
            File dir = new File(path).getAbsoluteFile();
            // Any value other than "disabled", including an absent key, counts as enabled; entries
            // loaded here are never locked.
            repositories.put(dir, new Repository(dir, !"disabled".equals(settings.get("repository." + dir.getPath(), "enabled")), false));
        }
    }

    public synchronized List<Repository> getAll() {
        // A copy, so callers iterate without holding the lock.
        return new ArrayList<>(repositories.values());
    }

    public Repository add(File dir, boolean locked) {
        Repository repository;
        synchronized (this) {
            dir = dir.getAbsoluteFile();
            Repository old = repositories.get(dir);
            // Re-adding an existing directory keeps its enabled flag and replaces only the locked
            // flag.
            repository = new Repository(dir, old == null || old.isEnabled(), locked);
            repositories.put(dir, repository);
            // Settings change only for a new directory; the list is rewritten whole, in the map's
            // sorted order.
            if (old == null) {
                settings.put("repository." + dir.getPath(), "enabled");
                settings.put("repositories.list", String.join(File.pathSeparator, repositories.keySet().stream().map(File::getPath).toArray(String[]::new)));
            }
        }
        // Fired outside the lock, and also when the directory was already listed.
        events.fire();
        return repository;
    }
}
