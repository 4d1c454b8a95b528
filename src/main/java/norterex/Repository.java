/*
 * Equality and hash use only the absolute directory, so two entries differing in the enabled or
 * locked flags are equal.
 */
package norterex;

import java.io.File;

/** One entry of the repositories list: a directory, enabled for background updates, locked while open in the window. */
public final class Repository {
    private final File dir;
    private final boolean enabled;
    private final boolean locked;

    public Repository(File dir, boolean enabled, boolean locked) {
        // Made absolute so a relative and an absolute spelling of one directory compare equal.
        this.dir = dir.getAbsoluteFile();
        this.enabled = enabled;
        this.locked = locked;
    }

    public File getDir() {
        return dir;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getName() {
        String name = dir.getName();
        // Example: "project.git" gives "project"; "project" stays as is.
        return name.endsWith(".git") ? name.substring(0, name.length() - 4) : name;
    }

    public RepoKind getKind() {
        // Bare means a HEAD file and an objects directory at the top with no .git entry; anything
        // else counts as LOCAL, including a missing directory.
        boolean bare = new File(dir, "HEAD").isFile() && new File(dir, "objects").isDirectory() && !new File(dir, ".git").exists();
        return bare ? RepoKind.BARE : RepoKind.LOCAL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Repository && ((Repository) o).dir.equals(dir);
    }

    @Override
    public int hashCode() {
        return dir.hashCode();
    }

    @Override
    public String toString() {
        return dir.getPath();
    }
}
