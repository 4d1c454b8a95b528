/*
 * Read-only record of one pull request: source and target branches, commits, target and source
 * head commits, items, a context, status flags, comments and assignees. The constructor rejects
 * null for each object argument and takes the flags by position. The getters return unmodifiable
 * views and repeat the null checks on fields that are already final and non-null. toPair builds a
 * RefPair from the source and target branches for code that works with branch pairs.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PullRequestRecord
        implements Reportable {
    /**
     * Puts the source branch first and the target branch second; a null record throws
     * NullPointerException.
     */
    public static RefPair toPair(PullRequestRecord record) {
        return new RefPair(record.getSourceRepo(), record.getTargetRepo());
    }

    private final Branch sourceRepo;
    private final Branch targetRepo;
    /**
     * Copied at construction, so later changes to the caller's list do not show here.
     */
    private final List commits;
    private final Commit targetHead;
    private final Commit sourceHead;
    /**
     * Stored as given, unlike commits, so getItems and getFirstItem see later changes made to the
     * caller's list; the same holds for comments and assignees.
     */
    private final List items;
    private final ItemContext context;
    /**
     * The four status flags come from the Reportable overrides below, while rebaseable and
     * mergeable have plain getters of their own.
     */
    private final boolean locked;
    private final boolean merged;
    private final boolean closed;
    private final boolean draft;

    private final boolean rebaseable;
    private final boolean mergeable;
    private final List comments;
    private final List assignees;

    /**
     * The booleans arrive in the order locked, merged, rebaseable, mergeable, closed, draft, which
     * differs from the field order, so callers must follow this signature. With them at positions
     * 7 to 12, comments and assignees are reported as arguments "13" and "14".
     */
    PullRequestRecord(Branch sourceRepo, Branch targetRepo, List commits, Commit targetHead, Commit sourceHead, List items, ItemContext context, boolean locked, boolean merged, boolean rebaseable, boolean mergeable, boolean closed, boolean draft, List comments, List assignees) {
        if (sourceRepo == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (targetRepo == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (commits == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        if (targetHead == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
        }
        if (sourceHead == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "4"));
        }
        if (items == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "5"));
        }
        if (context == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "6"));
        }
        if (comments == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "13"));
        }
        if (assignees == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "14"));
        }
        this.sourceRepo = sourceRepo;
        this.targetRepo = targetRepo;
        this.draft = draft;
        this.assignees = assignees;
        // Only commits is copied; the other lists keep the caller's reference.
        this.commits = new ArrayList(commits);
        this.targetHead = targetHead;
        this.sourceHead = sourceHead;
        this.items = items;
        this.context = context;
        this.locked = locked;
        this.merged = merged;
        this.closed = closed;
        this.rebaseable = rebaseable;
        this.mergeable = mergeable;
        this.comments = comments;
    }

    @Override
    public boolean isLocked() {
        return this.locked;
    }

    @Override
    public boolean isMerged() {
        return this.merged;
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public boolean isDraft() {
        return this.draft;
    }

    public Branch getSourceRepo() {
        Branch repo = this.sourceRepo;
        if (repo == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return repo;
    }

    public Branch getTargetRepo() {
        Branch repo = this.targetRepo;
        if (repo == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return repo;
    }

    public List getCommits() {
        List list = Collections.unmodifiableList(this.commits);
        if (list == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return list;
    }

    public Commit getTargetHead() {
        Commit head = this.targetHead;
        if (head == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return head;
    }

    public Commit getSourceHead() {
        Commit head = this.sourceHead;
        if (head == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return head;
    }

    public PullRequestEntry getFirstItem() {
        // items is not checked to be non-empty, so an empty list makes this throw
        // IndexOutOfBoundsException. The assign flow calls it when posting a comment.
        PullRequestEntry entry = (PullRequestEntry) this.items.get(0);
        if (entry == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return entry;
    }

    public List getItems() {
        List list = Collections.unmodifiableList(this.items);
        if (list == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return list;
    }

    /**
     * Reads the owner of the first item, so it has the same non-empty precondition as
     * getFirstItem.
     */
    public CommentOwner getFirstItemDetails() {
        CommentOwner owner = this.getFirstItem().getOwner();
        if (owner == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return owner;
    }

    public ItemContext getContext() {
        ItemContext itemContext = this.context;
        if (itemContext == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return itemContext;
    }

    public List getComments() {
        List list = Collections.unmodifiableList(this.comments);
        if (list == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return list;
    }

    /**
     * The assignee dialog starts from this list, and the menu's assign action relies on it.
     */
    public List getAssignees() {
        List list = Collections.unmodifiableList(this.assignees);
        if (list == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return list;
    }

    public boolean isRebaseable() {
        return this.rebaseable;
    }

    public boolean isMergeable() {
        return this.mergeable;
    }
}
