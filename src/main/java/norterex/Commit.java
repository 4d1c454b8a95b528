/*
 * Commit is a value keyed by its lowercased id. The from factories also copy the author and
 * committer identities, the full message and the parent ids from a JGit commit. Equality and
 * hashing use only the id, so a bare Commit(id) equals a fully read one, and the getters return
 * null on a bare one.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/** A commit id (40 hex) plus, when read from a repository, its people, dates, message and parents. */
public final class Commit implements RevisionSpec {
    private final String id;
    private PersonIdent author, committer;
    private String message;
    private List<Commit> parents = Collections.emptyList();

    public Commit(String id) {
        // Lowercasing makes "ABC123" and "abc123" the same commit for equals and hashCode.
        this.id = id.toLowerCase();
    }

    public Commit(AnyObjectId id) {
        this(id.name());
    }

    public static Commit from(RevCommit c) {
        Commit commit = new Commit(c);
        commit.author = c.getAuthorIdent();
        commit.committer = c.getCommitterIdent();
        commit.message = c.getFullMessage();
        // Each parent is stored as an id-only Commit, so its message, people and own parents are
        // null or empty.
        commit.parents = new ArrayList<>();
        for (RevCommit parent : c.getParents()) {
            commit.parents.add(new Commit(parent));
        }
        return commit;
    }

    public static Commit from(RevCommit c, CommitContext walk) {
        try {
            // parseBody loads the headers and message before the identities and message are read
            // in from(c); an IOException is rethrown unchecked.
            walk.parseBody(c);
        } catch (IOException e) {
            throw new IoRuntimeException(e);
        }
        return from(c);
    }

    public String getId() {
        return id;
    }

    public String getSpec() {
        return id;
    }

    public String getHash() {
        return id;
    }

    public String getCommitId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getSummary() {
        // The split limit of 2 keeps only the first line: "Fix bug\n\nDetails" gives "Fix bug"; a
        // message with no newline is returned whole.
        return message == null ? null : message.split("\n", 2)[0];
    }

    public String getAuthorName() {
        return author == null ? null : author.getName();
    }

    public String getAuthorEmail() {
        return author == null ? null : author.getEmailAddress();
    }

    public Date getAuthorDate() {
        return author == null ? null : Date.from(author.getWhenAsInstant());
    }

    public String getCommitterName() {
        return committer == null ? null : committer.getName();
    }

    public String getCommitterEmail() {
        return committer == null ? null : committer.getEmailAddress();
    }

    public Date getDate() {
        return committer == null ? null : Date.from(committer.getWhenAsInstant());
    }

    public List<Commit> getParents() {
        return parents;
    }

    public String getRevision() {
        // Takes the token after the first marker up to the next space or newline:
        // "msg\ngit-svn-id: X Y" gives "X"; with no marker or no message the result is null.
        int start = message == null ? -1 : message.indexOf("git-svn-id: ");
        if (start < 0) {
            return null;
        }
        String rest = message.substring(start + "git-svn-id: ".length());
        return rest.split("[ \n]", 2)[0];
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so loaded details play no part in equality.
        return o instanceof Commit && ((Commit) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
