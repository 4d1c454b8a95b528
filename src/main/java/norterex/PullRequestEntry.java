/*
 * One stored entry of the review database, read from and written to a JSON map with sorted keys.
 * Text and properties are wrapped together in one CommentContent, which several getters return
 * under different names; author, line and file are read from those properties. Deleting makes a
 * copy with a deletion time, and equality rests on the id alone.
 */
package norterex;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.util.RawParseUtils;
import org.json.simple.JSONValue;
import org.jetbrains.annotations.Nullable;

/**
 * One entry of the review database (a user, a pull request, a vote or a comment), as stored in its
 * JSON blob. Made only by ReviewDatabase; deleted entries are tombstones that readers never see.
 */
public final class PullRequestEntry {
    private final String id;
    private final RequestMethod header;
    private final RepositoryPath path;
    private final CommentContent content;
    private final long created;
    /**
     * Edit and delete times are epoch milliseconds, null when absent; getEditDate and
     * getDeleteDate wrap them in Date.
     */
    private final Long edited;
    private final Long deleted;
    // Filled by ReviewDatabase when it reads the local database
    Branch localSourceRef;
    Branch localTargetRef;
    Set<Branch> missingIn;
    Set<Branch> deletedIn;

    PullRequestEntry(String id, RequestMethod header, @Nullable RepositoryPath path, String text, Map<String, String> properties, long created, @Nullable Long edited, @Nullable Long deleted) {
        this.id = id;
        this.header = header;
        this.path = path;
        this.content = new CommentContent(text, properties);
        this.created = created;
        this.edited = edited;
        this.deleted = deleted;
    }

    /**
     * Properties are copied into a TreeMap so they stay sorted. A missing "text" becomes "", but
     * "created" must be present because it is cast to Number and unboxed.
     */
    static PullRequestEntry fromJson(Map json) {
        String path = (String) json.get("path");
        Map<String, String> properties = new TreeMap<>();
        Map stored = (Map) json.get("properties");
        if (stored != null) {
            properties.putAll(stored);
        }
        String text = (String) json.get("text");
        // The "owner" and "type" keys form the header; toJson writes each back only when it is
        // set.
        return new PullRequestEntry((String) json.get("id"), RequestMethod.of((String) json.get("owner"), (String) json.get("type")),
                path != null ? RepositoryPath.of(path) : null, text != null ? text : "", properties,
                ((Number) json.get("created")).longValue(), toLong(json.get("edited")), toLong(json.get("deleted")));
    }

    /**
     * JSON numbers may arrive as any Number type, so longValue is taken; a missing key stays null.
     */
    private static Long toLong(Object value) {
        return value != null ? ((Number) value).longValue() : null;
    }

    String toJson() {
        // The TreeMap keeps keys in alphabetical order, so the same entry always serializes to the
        // same string.
        Map<String, Object> json = new TreeMap<>();
        json.put("id", id);
        if (header.getOwner() != null) {
            json.put("owner", header.getOwner().getKey());
        }
        if (header.getType() != null) {
            json.put("type", header.getType());
        }
        if (path != null) {
            json.put("path", path.toString());
        }
        json.put("text", content.getText());
        // Properties are copied into a TreeMap too, for the same sorted output.
        json.put("properties", new TreeMap<>(content.toMap()));
        json.put("created", created);
        if (edited != null) {
            json.put("edited", edited);
        }
        if (deleted != null) {
            json.put("deleted", deleted);
        }
        return JSONValue.toJSONString(json);
    }

    /**
     * Returns a new entry with the same id, header, path and content and the given deletion time;
     * this entry's final fields stay unchanged.
     */
    PullRequestEntry delete(long time) {
        return new PullRequestEntry(id, header, path, content.getText(), content.toMap(), created, edited, time);
    }

    @Nullable
    static ItemContext parseIdent(@Nullable String ident) {
        // Parses a Git ident of the form "Name <email> seconds offset"; null input and a line JGit
        // cannot parse both give null.
        PersonIdent person = ident != null ? RawParseUtils.parsePersonIdent(ident) : null;
        return person != null ? ItemContext.fromIdent(person) : null;
    }

    public String getId() {
        return id;
    }

    public RequestMethod getHeader() {
        return header;
    }

    public CommentOwner getOwner() {
        // The first non-blank line of the text, trimmed, names the owner: "\n  fix\nmore" yields
        // "fix". Text with only blank lines gives a null name.
        for (String line : content.getText().split("\n")) {
            if (!line.isBlank()) {
                return new CommentOwner(id, line.trim());
            }
        }
        return new CommentOwner(id, null);
    }

    @Nullable
    public RepositoryPath getPath() {
        return path;
    }

    public CommentContent getContent() {
        return content;
    }

    public CommentContent getProperties() {
        return content;
    }

    public CommentContent getDescription() {
        return content;
    }

    public String getText() {
        return content.getText();
    }

    @Nullable
    public ItemContext getDetails() {
        return parseIdent(content.get("author"));
    }

    @Nullable
    public Date getEditDate() {
        return edited != null ? new Date(edited) : null;
    }

    @Nullable
    public Date getDeleteDate() {
        return deleted != null ? new Date(deleted) : null;
    }

    @Nullable
    public Branch getSourceBranch() {
        // Only an entry with both a type and a path has a source branch, and the path is read as a
        // local branch name.
        return header.getType() != null && path != null ? Branch.forLocalName(path.toString()) : null;
    }

    public PullRequestEntry getRefs() {
        return this;
    }

    @Nullable
    public Branch getLocalSourceRef() {
        return localSourceRef;
    }

    @Nullable
    public Branch getLocalTargetRef() {
        return localTargetRef;
    }

    @Nullable
    public Commit getCommitId() {
        // The owner key counts as a commit only when BranchNames.isCommitId accepts it; otherwise
        // the result is null.
        String key = header.getOwner() != null ? header.getOwner().getKey() : null;
        return key != null && BranchNames.isCommitId(key) ? BranchNames.parseCommit(key) : null;
    }

    @Nullable
    public Integer getLineNumber() {
        String line = content.get("line");
        // Integer.valueOf throws NumberFormatException when the stored "line" property is not a
        // number.
        return line != null ? Integer.valueOf(line) : null;
    }

    /** The commented file of a commit comment; null for the whole commit. */
    @Nullable
    public RepositoryPath getFile() {
        String file = content.get("file");
        return file != null ? RepositoryPath.of(file) : null;
    }

    @Nullable
    public Set<Branch> getMissingIn() {
        return missingIn;
    }

    @Nullable
    public Set<Branch> getDeletedIn() {
        return deletedIn;
    }

    boolean isDeleted() {
        return deleted != null;
    }

    long getCreated() {
        return created;
    }

    /**
     * An edit time never moves the change time before creation: created 100 and edited 90 give
     * 100.
     */
    long getChangeTime() {
        return edited != null ? Math.max(created, edited) : created;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use the id only, so a deleted copy equals its live entry.
        return o instanceof PullRequestEntry && id.equals(((PullRequestEntry) o).id);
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
