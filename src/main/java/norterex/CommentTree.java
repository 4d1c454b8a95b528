/*
 * Stores line comments in two nested insertion-ordered maps, commit to file to list. getOrCreate
 * is the only method that adds entries, and it returns the stored list itself so callers can
 * append to it. The read methods hand out unmodifiable views, or empty collections when nothing is
 * stored, so they never add entries.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Line comments grouped by commit, then by file, each list in thread order.
 */
public final class CommentTree {

    /**
     * Insertion order is kept, so getCommits and getFiles list commits and files in the order they
     * were first created; commit keys match by id through Commit.equals.
     */
    private final LinkedHashMap<Commit, LinkedHashMap<RepositoryPath, List>> comments = new LinkedHashMap<>();

    public CommentTree() {
    }

    public Set getCommits() {
        return Collections.unmodifiableSet(comments.keySet());
    }

    public Set getFiles(Commit commit) {
        LinkedHashMap<RepositoryPath, List> files = comments.get(commit);
        return files == null ? Collections.emptySet() : Collections.unmodifiableSet(files.keySet());
    }

    public List getComments(Commit commit, RepositoryPath file) {
        // Passing false keeps a plain read from leaving empty commit or file entries behind.
        List list = getOrCreate(commit, file, false);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * The list of the commit's file, created when missing and create is set; else null.
     */
    public List getOrCreate(Commit commit, RepositoryPath file, boolean create) {
        LinkedHashMap<RepositoryPath, List> files = comments.get(commit);
        if (files == null) {
            if (!create) {
                return null;
            }
            files = new LinkedHashMap<>();
            comments.put(commit, files);
        }
        List list = files.get(file);
        // When the commit exists but the file does not and create is false, list stays null and
        // null is returned.
        if (list == null && create) {
            list = new ArrayList();
            files.put(file, list);
        }
        return list;
    }
}
