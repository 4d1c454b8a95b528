/*
 * Holds a pull request draft on top of PullRequestBase: a target branch, one or more head commits,
 * a target head commit, a source head commit and a list of assignee names. A draft is built in one
 * of two ways. create builds it from objects; parse builds it from an entry's stored properties,
 * which loadFrom reads under the keys target, heads, target-head, source-head and assignees. toMap
 * writes those same keys back, joining heads and assignees with commas, so the properties it
 * writes can be loaded again. parse accepts a draft only when the base reports it valid and every
 * required part loaded.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PullRequestDraft
    extends PullRequestBase {
    /**
     * Null only after loadFrom found no valid branch name; parse rejects such a draft, and toMap
     * needs a non-null target.
     */
    private Branch target;
    /**
     * Raw list meant to hold Commit objects: create adds exactly one, loadFrom adds each head id
     * that parses, and setHeads replaces the whole contents.
     */
    private final List heads = new ArrayList();
    private Commit targetHead;
    private Commit sourceHead;
    /**
     * Assignee names as strings, read through splitNames and written through joinNames.
     */
    private final List assignees = new ArrayList();

    /**
     * Passes null properties to the constructor, so the base receives null and loadFrom is
     * skipped. Fields are then set directly, and assignees stay empty until addAssignees is
     * called.
     */
    public static PullRequestDraft create(Branch target, Commit head, Commit targetHead, Commit sourceHead, ItemContext author) {
        if (target == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        if (head == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
        }
        if (targetHead == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
        }
        if (sourceHead == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
        }
        if (author == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "4"));
        }
        PullRequestDraft draft = new PullRequestDraft(null);
        draft.setAuthor(author);
        draft.target = target;
        draft.heads.add(head);
        draft.targetHead = targetHead;
        draft.sourceHead = sourceHead;
        return draft;
    }

    public static PullRequestDraft parse(PullRequestEntry entry) {
        if (entry == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        // An entry without a header type gives null without logging, unlike the rejection below.
        if (entry.getHeader().getType() == null) {
            return null;
        }
        CommentContent properties = entry.getProperties();
        PullRequestDraft draft = new PullRequestDraft(properties);
        // For example, if no name under "heads" passes isCommitId, heads stays empty, so the draft
        // is logged with the entry's owner and dropped.
        if (draft.isValid() && draft.target != null && !draft.heads.isEmpty() && draft.targetHead != null && draft.sourceHead != null) {
            return draft;
        }
        logger.warn("Illegal pull request: " + entry.getOwner());
        return null;
    }

    /**
     * Same as parse, but the result is passed through Checks.notNull, and the check below
     * throws IllegalStateException if it is still null.
     */
    public static PullRequestDraft parseOrFail(PullRequestEntry entry) {
        if (entry == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        PullRequestDraft draft = Checks.notNull(PullRequestDraft.parse(entry));
        if (draft == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return draft;
    }

    /**
     * properties is null only when called from create.
     */
    private PullRequestDraft(CommentContent properties) {
        super(properties);
        if (properties != null) {
            this.loadFrom(properties);
        }
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("target", this.target.getName());
        ArrayList ids = new ArrayList();
        // The unchecked cast needs every element to be a Commit, so setHeads callers must pass
        // commits or this loop fails with ClassCastException.
        for (Commit head : (List<Commit>) this.heads) {
            ids.add(head.getId());
        }
        // Two heads are written as their ids joined by one comma in list order; an empty list
        // makes joinNames return null for this key.
        map.put("heads", PullRequestDraft.joinNames(ids));
        map.put("target-head", this.targetHead.getId());
        map.put("source-head", this.sourceHead.getId());
        map.put("assignees", PullRequestDraft.joinNames(this.assignees));
        if (map == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return map;
    }

    public Branch getTarget() {
        Branch branch = this.target;
        if (branch == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return branch;
    }

    public List getHeads() {
        List list = Collections.unmodifiableList(this.heads);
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

    public List getAssignees() {
        List list = Collections.unmodifiableList(this.assignees);
        if (list == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return list;
    }

    /**
     * Only the source head and the lists can change after construction; the target and the target
     * head stay as created or loaded.
     */
    public void setSourceHead(Commit head) {
        if (head == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        this.sourceHead = head;
    }

    /**
     * Elements must be strings, because joinNames casts each one to String when toMap runs.
     */
    public void addAssignees(List names) {
        if (names == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        CollectionUtils.setContents(this.assignees, names);
    }

    /**
     * Pass a separate collection. The view from getHeads is backed by this list, so clear() would
     * empty it before addAll and leave no heads.
     */
    public void setHeads(Collection newHeads) {
        if (newHeads == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        this.heads.clear();
        this.heads.addAll(newHeads);
    }

    /**
     * Reads each key on its own: a missing or malformed value leaves that field null or skips that
     * head instead of throwing, and parse then decides whether the draft is usable.
     */
    private void loadFrom(CommentContent properties) {
        if (properties == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        String targetName = properties.get("target");
        // Branch.fromName is reached only for a name that passed Branch.isValidName.
        this.target = targetName != null && Branch.isValidName(targetName) ? Branch.fromName(targetName) : null;
        for (String name : (List<String>) PullRequestDraft.splitNames(properties.get("heads"))) {
            // Names that are not commit ids are dropped silently; for example, three names with
            // one bad entry give two heads.
            Commit head = name == null || !BranchNames.isCommitId(name) ? null : BranchNames.parseCommit(name);
            if (head == null) continue;
            this.heads.add(head);
        }
        String targetHeadId = properties.get("target-head");
        this.targetHead = targetHeadId != null && BranchNames.isCommitId(targetHeadId) ? BranchNames.parseCommit(targetHeadId) : null;
        String sourceHeadId = properties.get("source-head");
        this.sourceHead = sourceHeadId != null && BranchNames.isCommitId(sourceHeadId) ? BranchNames.parseCommit(sourceHeadId) : null;
        this.assignees.clear();
        this.assignees.addAll(PullRequestDraft.splitNames(properties.get("assignees")));
    }

    // names may be separated by spaces, semicolons or commas
    private static List splitNames(String value) {
        if (value == null) {
            List empty = Collections.emptyList();
            if (empty == null) {
                throw new IllegalStateException(String.format("@NotNull method must not return null"));
            }
            return empty;
        }
        // The tokens are copied into a new ArrayList, so callers get a list of their own; the null
        // case returns the shared immutable empty list.
        ArrayList names = new ArrayList(Tokenizer.split(value, " ;,", false));
        if (names == null) {
            throw new IllegalStateException(String.format("@NotNull method must not return null"));
        }
        return names;
    }

    // returns null for an empty list
    private static String joinNames(List names) {
        if (names == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        }
        StringBuilder builder = new StringBuilder();
        Iterator iterator = names.iterator();
        while (iterator.hasNext()) {
            String name = (String)iterator.next();
            builder.append(name);
            // Puts a comma only between names: ["a", "b", "c"] gives "a,b,c" with no trailing
            // comma.
            if (!iterator.hasNext()) continue;
            builder.append(",");
        }
        // An empty list, or one whose names are all empty strings, gives null rather than an empty
        // string.
        return builder.length() > 0 ? builder.toString() : null;
    }
}
