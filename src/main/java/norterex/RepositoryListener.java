package norterex;

import java.io.File;

/** Passes the cache's changes of one repository on to a renderer's listener. */
public final class RepositoryListener {
    private final RepositoryChangeListener target;

    public RepositoryListener(RepositoryNodeRenderer renderer, RepositoryChangeListener target) {
        this.target = target;
    }

    public void changed(File dir) {
        target.repositoryChanged(dir);
    }
}
