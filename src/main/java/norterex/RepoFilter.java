/*
 * Picks the repositories for background updates: enabled entries whose path is not in the
 * path-separator-separated list of the repositories.background.exclude setting.
 */
package norterex;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The repositories due for background work: enabled and not excluded in the settings. */
public final class RepoFilter {
    private RepoFilter() {
    }

    public static Set<Repository> select(RepositoryManager repositories, SettingsStore settings) {
        // Exclusion compares exact path strings against the absolute directory path, so a relative
        // or differently spelled path there excludes nothing.
        List<String> excluded = Tokenizer.split(settings.get("repositories.background.exclude", ""), File.pathSeparator, false);
        Set<Repository> selected = new HashSet<>();
        for (Repository repository : repositories.getAll()) {
            if (repository.isEnabled() && !excluded.contains(repository.getDir().getPath())) {
                selected.add(repository);
            }
        }
        return selected;
    }
}
