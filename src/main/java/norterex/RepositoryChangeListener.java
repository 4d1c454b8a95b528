/*
 * Callback taking the directory of a repository whose cached update data changed.
 */
package norterex;

import java.io.File;

public interface RepositoryChangeListener {
    void repositoryChanged(File dir);
}
