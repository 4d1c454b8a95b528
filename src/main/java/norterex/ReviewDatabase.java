/*
 * Keeps entries as git objects. read parses every .json blob of a database commit into a map keyed
 * by entry id, and deleted entries stay as tombstones. write reads the current database under a
 * class-wide lock, applies a Change, and hands the result to commit. commit builds a full tree and
 * commit, then setDb moves the ref only if it still points where it was read. fetch copies a
 * remote's database to its tracking ref and mergeIn combines it with the local one. merge also
 * pushes the combined result back.
 */
package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.jetbrains.annotations.Nullable;

/**
 * The review database of one repository: one JSON blob per entry in the tree of the commit that
 * refs/review/db points to. Every write is one commit on that ref; remotes' copies are fetched into
 * refs/review/remotes/&lt;remote&gt;/db and merged by entry id.
 */
public class ReviewDatabase {
    static final String DB = "refs/review/db";
    /**
     * Prefix of the per-remote tracking copies: tracking for a remote named "origin" gives
     * refs/review/remotes/origin/db.
     */
    private static final String REMOTES = "refs/review/remotes/";
    private static final Logger LOG = LoggerFactory.getLogger("norterex.review.db");

    private final Connection connection;

    public ReviewDatabase(Connection connection) {
        this.connection = connection;
    }

    private Repository repo() {
        return connection.getReviewQuery().getRepository();
    }

    private static String tracking(RepositoryRef remote) {
        return REMOTES + remote.getName() + "/db";
    }

    /**
     * Returns null for a missing ref, which read treats as an empty database.
     */
    @Nullable
    private static ObjectId resolve(Repository repo, String ref) throws IOException {
        Ref found = repo.exactRef(ref);
        return found != null ? found.getObjectId() : null;
    }

    @Nullable
    public ReviewIndex getIndex() {
        Repository repo = repo();
        try {
            // Remotes come from the query's full remote set. Heads include every ref under
            // refs/review/, covering the local database and each tracking copy.
            Set<RepositoryRef> remotes = new LinkedHashSet<>(RemoteSet.of(connection.getReviewQuery(), RemoteScope.ALL).getRemotes());
            Set<Commit> heads = new HashSet<>();
            for (Ref ref : repo.getRefDatabase().getRefsByPrefix("refs/review/")) {
                if (ref.getObjectId() != null) {
                    heads.add(new Commit(ref.getObjectId()));
                }
            }
            return new ReviewIndex(remotes, heads);
        } catch (IOException | UnexpectedException ex) {
            // A read failure yields a null index rather than an exception, and isShared then
            // answers false.
            LOG.warn("Cannot read the review index: " + ex.getMessage(), ex);
            return null;
        }
    }

    public boolean isShared() {
        ReviewIndex index = getIndex();
        return index != null && !index.getRemotes().isEmpty();
    }

    // All entries of the database at commitId by id, tombstones included; none for no commit
    private static Map<String, PullRequestEntry> read(Repository repo, @Nullable ObjectId commitId) throws IOException {
        Map<String, PullRequestEntry> entries = new LinkedHashMap<>();
        if (commitId == null) {
            return entries;
        }
        try (RevWalk walk = new RevWalk(repo); TreeWalk treeWalk = new TreeWalk(repo)) {
            treeWalk.addTree(walk.parseCommit(commitId).getTree());
            // The walk is not recursive, so only top-level names are seen, which is where commit
            // stores the files. Names not ending in .json are skipped.
            while (treeWalk.next()) {
                if (!treeWalk.getNameString().endsWith(".json")) {
                    continue;
                }
                String json = new String(repo.open(treeWalk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
                try {
                    // One blob that is not valid JSON or not a valid entry fails the whole read,
                    // with an IOException naming its path. Entries are keyed by the id inside the
                    // JSON.
                    PullRequestEntry entry = PullRequestEntry.fromJson((Map) JSONValue.parseWithException(json));
                    entries.put(entry.getId(), entry);
                } catch (ParseException | RuntimeException ex) {
                    throw new IOException("Invalid review database entry " + treeWalk.getPathString(), ex);
                }
            }
        }
        return entries;
    }

    private static boolean matches(@Nullable Set filter, @Nullable Object value) {
        // A null or empty filter accepts everything. Otherwise the value must be non-null and
        // contained, so an owner filter rejects entries without an owner.
        return filter == null || filter.isEmpty() || value != null && filter.contains(value);
    }

    public Collection<PullRequestEntry> findEntries(@Nullable Set ids, @Nullable Set types, @Nullable Set paths, @Nullable Set owners, @Nullable RepositoryRef remote) {
        Repository repo = repo();
        try {
            Map<Branch, Map<String, PullRequestEntry>> copies = new LinkedHashMap<>();
            // Remote copies are loaded only when the local database is read, so that each entry
            // can be marked as missing or deleted per remote.
            if (remote == null) {
                for (Ref ref : repo.getRefDatabase().getRefsByPrefix(REMOTES)) {
                    if (ref.getName().endsWith("/db")) {
                        copies.put(Branch.fromName(ref.getName()), read(repo, ref.getObjectId()));
                    }
                }
            }
            List<PullRequestEntry> result = new ArrayList<>();
            // Reads the local database or the given remote's tracking copy. A missing ref yields
            // no entries.
            for (PullRequestEntry entry : read(repo, resolve(repo, remote == null ? DB : tracking(remote))).values()) {
                CommentOwner owner = entry.getHeader().getOwner();
                // Tombstones are never returned, and an entry must pass all four filters.
                if (entry.isDeleted() || !matches(ids, entry.getId()) || !matches(types, entry.getHeader().getType())
                        || !matches(paths, entry.getPath()) || !matches(owners, owner != null ? owner.getKey() : null)) {
                    continue;
                }
                Branch source = entry.getSourceBranch();
                if (source != null) {
                    String target = entry.getContent().get("target");
                    Branch targetBranch = target != null ? Branch.fromName(target) : null;
                    // A branch is recorded only when it exists as a ref in this repository, and
                    // otherwise null. The target branch name comes from the "target" property.
                    entry.localSourceRef = repo.exactRef(source.getFullName()) != null ? source : null;
                    entry.localTargetRef = targetBranch != null && repo.exactRef(targetBranch.getFullName()) != null ? targetBranch : null;
                }
                for (Map.Entry<Branch, Map<String, PullRequestEntry>> copy : copies.entrySet()) {
                    PullRequestEntry other = copy.getValue().get(entry.getId());
                    // Missing means the remote copy has no entry with this id, and deleted means
                    // it holds a tombstone. The sets stay null when the entry is alive in every
                    // copy.
                    if (other == null) {
                        entry.missingIn = add(entry.missingIn, copy.getKey());
                    } else if (other.isDeleted()) {
                        entry.deletedIn = add(entry.deletedIn, copy.getKey());
                    }
                }
                result.add(entry);
            }
            return result;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Creates the set on first use and keeps the order in which remotes were added.
     */
    private static Set<Branch> add(@Nullable Set<Branch> set, Branch branch) {
        Set<Branch> result = set != null ? set : new LinkedHashSet<>();
        result.add(branch);
        return result;
    }

    // A change to the entries read from the database; returns the entries it writes
    private interface Change {
        Collection<PullRequestEntry> apply(Repository repo, Map<String, PullRequestEntry> entries) throws IOException, RemoteException;
    }

    // Reads the database, applies the change and stores the result as one commit
    private void write(String message, Change change) throws RemoteException {
        // Locking on the class serializes writes and mergeIn across all instances in this JVM.
        // Changes made outside the lock are still caught by setDb's expected-old check.
        synchronized (ReviewDatabase.class) {
            Repository repo = repo();
            try {
                ObjectId old = resolve(repo, DB);
                Map<String, PullRequestEntry> entries = read(repo, old);
                Collection<PullRequestEntry> written = change.apply(repo, entries);
                // A change that writes nothing creates no commit.
                if (written.isEmpty()) {
                    return;
                }
                for (PullRequestEntry entry : written) {
                    // Written entries, tombstones included, replace the stored entry with the same
                    // id.
                    entries.put(entry.getId(), entry);
                }
                // Plain writes have no second parent.
                commit(repo, old, null, entries, written, message);
            } catch (IOException ex) {
                throw new RemoteException("Cannot write the review database", ex);
            }
        }
    }

    // Stores entries as a commit on the db ref (parents: old, other, and the heads of written pull
    // requests that the database does not reach yet, so that they travel with it)
    private static void commit(Repository repo, @Nullable ObjectId old, @Nullable ObjectId other, Map<String, PullRequestEntry> entries, Collection<PullRequestEntry> written, String message) throws IOException, RemoteException {
        // Parent order: the old database commit, then the merged-in commit, then any pull request
        // heads added below.
        List<ObjectId> parents = new ArrayList<>();
        if (old != null) {
            parents.add(old);
        }
        if (other != null) {
            parents.add(other);
        }
        try (ObjectInserter inserter = repo.newObjectInserter(); RevWalk walk = new RevWalk(repo)) {
            RevCommit base = old != null ? walk.parseCommit(old) : null;
            for (PullRequestEntry entry : written) {
                // Only live entries whose header has a type are parsed as pull request drafts. Any
                // other entry contributes no heads.
                PullRequestDraft draft = entry.getHeader().getType() != null && !entry.isDeleted() ? PullRequestDraft.parse(entry) : null;
                for (Commit head : draft != null ? (List<Commit>) draft.getHeads() : Collections.<Commit>emptyList()) {
                    ObjectId id = ObjectId.fromString(head.getId());
                    // A head becomes a parent only if its object exists locally, is not already a
                    // parent, and is not reachable from the old database commit. A head already
                    // merged into old adds nothing.
                    if (repo.getObjectDatabase().has(id) && !parents.contains(id) && (base == null || !walk.isMergedInto(walk.parseCommit(id), base))) {
                        parents.add(id);
                    }
                }
            }
            // The TreeMap yields names in sorted order, which TreeFormatter expects when entries
            // are appended.
            Map<String, PullRequestEntry> files = new TreeMap<>();
            for (PullRequestEntry entry : entries.values()) {
                files.put(entry.getId() + ".json", entry);
            }
            TreeFormatter tree = new TreeFormatter();
            for (Map.Entry<String, PullRequestEntry> file : files.entrySet()) {
                // Every entry, not only the written ones, goes into the tree, so each commit holds
                // the full database.
                tree.append(file.getKey(), FileMode.REGULAR_FILE, inserter.insert(Constants.OBJ_BLOB, file.getValue().toJson().getBytes(StandardCharsets.UTF_8)));
            }
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(inserter.insert(tree));
            commit.setParentIds(parents);
            // Author and committer are the repository's configured identity.
            PersonIdent user = new PersonIdent(repo);
            commit.setAuthor(user);
            commit.setCommitter(user);
            commit.setMessage(message);
            ObjectId id = inserter.insert(commit);
            // Objects are flushed before the ref moves, so the ref never names a commit that is
            // not yet stored.
            inserter.flush();
            setDb(repo, old, id, message);
        }
    }

    private static void setDb(Repository repo, @Nullable ObjectId old, ObjectId id, String message) throws IOException, RemoteException {
        RefUpdate update = repo.updateRef(DB);
        // The zero id means the ref must not exist yet, so creating the first database fails if
        // another writer created it meanwhile.
        update.setExpectedOldObjectId(old != null ? old : ObjectId.zeroId());
        update.setNewObjectId(id);
        update.setRefLogMessage(message, false);
        RefUpdate.Result result = update.update();
        // NEW covers a first database and FAST_FORWARD every later commit. Any other result, such
        // as LOCK_FAILURE after a concurrent move, is reported without retrying.
        if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FAST_FORWARD) {
            throw new RemoteException("The review database was changed concurrently", DB + ": " + result);
        }
    }

    // The properties as stored: non-null values as strings, the author filled in when missing
    private static Map<String, String> stored(Map properties, @Nullable String author, Repository repo) {
        // Keys and values become strings and null values are dropped: {line=5, note=null} becomes
        // {line="5"}.
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<?, ?> property : ((Map<?, ?>) properties).entrySet()) {
            if (property.getValue() != null) {
                result.put(String.valueOf(property.getKey()), String.valueOf(property.getValue()));
            }
        }
        // An "author" property already present wins. Otherwise the given author is used, else the
        // repository identity in external form.
        result.putIfAbsent("author", author != null ? author : new PersonIdent(repo).toExternalString());
        return result;
    }

    // The stored, not deleted version of entry
    private static PullRequestEntry current(Map<String, PullRequestEntry> entries, PullRequestEntry entry) throws RemoteException {
        PullRequestEntry stored = entries.get(entry.getId());
        if (stored == null || stored.isDeleted()) {
            // Unknown or tombstoned ids fail, so an edit never revives a deleted entry.
            throw new RemoteException("The review database entry no longer exists", "Entry " + entry.getId() + " was deleted or is unknown.");
        }
        return stored;
    }

    private static PullRequestEntry edit(Repository repo, PullRequestEntry stored, @Nullable RequestMethod header, @Nullable RepositoryPath path, @Nullable String text, @Nullable Map properties) {
        // New properties replace all stored ones, keeping the stored author unless they carry one.
        // Without new properties, the stored ones are reused.
        Map<String, String> props = properties != null ? stored(properties, stored.getContent().get("author"), repo) : stored.getContent().toMap();
        // Null arguments keep the stored values. The creation time is kept and the change time is
        // set to now, which mergeIn compares.
        return new PullRequestEntry(stored.getId(), header != null ? header : stored.getHeader(), path != null ? path : stored.getPath(),
                text != null ? text : stored.getText(), props, stored.getCreated(), System.currentTimeMillis(), null);
    }

    public PullRequestEntry createEntry(RequestMethod header, @Nullable RepositoryPath path, String text, Map properties) throws RemoteException {
        // Ids are random UUIDs, so entries created in different clones are unlikely to share an id
        // when merged.
        PullRequestEntry entry = new PullRequestEntry(UUID.randomUUID().toString(), header, path, text, stored(properties, null, repo()),
                System.currentTimeMillis(), null, null);
        // The change ignores the stored entries and only adds the new one.
        write("Add entry " + entry.getId(), (repo, entries) -> Collections.singletonList(entry));
        return entry;
    }

    public void updateEntry(PullRequestEntry entry, @Nullable RequestMethod header, @Nullable RepositoryPath path, @Nullable String text, @Nullable Map properties) throws RemoteException {
        write("Edit entry " + entry.getId(), (repo, entries) -> Collections.singletonList(edit(repo, current(entries, entry), header, path, text, properties)));
    }

    public void deleteEntries(Collection entries, @Nullable String message) throws RemoteException {
        write(message != null ? message : "Delete " + entries.size() + " entries", (repo, db) -> {
            Map<String, PullRequestEntry> deleted = new LinkedHashMap<>();
            for (PullRequestEntry entry : (Collection<PullRequestEntry>) entries) {
                PullRequestEntry old = db.get(entry.getId());
                // Unknown or already deleted entries are skipped, and repeated ids collapse in the
                // map. If nothing remains, write creates no commit.
                if (old != null && !old.isDeleted()) {
                    deleted.put(old.getId(), old.delete(System.currentTimeMillis()));
                }
            }
            return deleted.values();
        });
    }

    public void addComment(Commit commit, @Nullable Integer line, String text, Map properties) throws RemoteException {
        // The caller's map is copied before the line is added as a string property.
        Map props = new HashMap(properties);
        if (line != null) {
            props.put("line", line.toString());
        }
        createEntry(RequestMethod.of(commit.getId()), null, text, props);
    }

    /**
     * Records an integration: the target's current commit becomes a further head of each pull
     * request entry.
     */
    public void merge(List items, String message) throws RemoteException {
        write(message, (repo, entries) -> {
            List<PullRequestEntry> written = new ArrayList<>();
            for (PullRequestEntry item : (List<PullRequestEntry>) items) {
                PullRequestDraft draft = PullRequestDraft.parseOrFail(item);
                ObjectId tip = resolve(repo, draft.getTarget().getFullName());
                if (tip == null) {
                    throw new RemoteException("Target branch not found", "The branch " + draft.getTarget().getFullName() + " does not exist.");
                }
                // The tip is added only when it is not already a head. The entry is still
                // rewritten with a new change time.
                List heads = new ArrayList(draft.getHeads());
                if (!heads.contains(new Commit(tip))) {
                    heads.add(new Commit(tip));
                }
                draft.setHeads(heads);
                // The draft's properties replace the stored ones through edit, which fails for
                // deleted entries.
                written.add(edit(repo, current(entries, item), null, null, null, draft.toProperties()));
            }
            return written;
        });
    }

    /**
     * Makes plain fetches of an existing review remote bring its database along.
     */
    public static void prepareRemote(RepositoryRef remote, Connection c) throws RemoteException {
        Repository repo = c.getReviewQuery().getRepository();
        // The same mapping that fetch uses, from the remote's DB to its tracking ref.
        String spec = RefMapping.of(DB, tracking(remote), true).toString();
        try {
            StoredConfig config = repo.getConfig();
            List<String> specs = new ArrayList<>(Arrays.asList(config.getStringList("remote", remote.getName(), "fetch")));
            // Nothing changes unless the remote's database was fetched before, and the spec is
            // added at most once.
            if (repo.exactRef(tracking(remote)) == null || specs.contains(spec)) {
                return;
            }
            specs.add(spec);
            config.setStringList("remote", remote.getName(), "fetch", specs);
            config.save();
        } catch (IOException ex) {
            throw new RemoteException("Cannot configure remote " + remote.getName(), ex);
        }
    }

    public boolean fetch(RepositoryRef remote) throws RemoteException {
        return fetch(remote, true, null);
    }

    /**
     * Fetches the remote's database, if it has one, and merges it into the local one when asked.
     * True when the tracking ref moved or the local database changed.
     */
    public boolean fetch(RepositoryRef remote, boolean merge, @Nullable RequestOptions options) throws RemoteException {
        if (options != null) {
            options.setMessage("Fetching review database from " + remote.getName());
        }
        Repository repo = repo();
        try (Git git = new Git(repo)) {
            ObjectId before = resolve(repo, tracking(remote));
            // lsRemote checks first, so a remote without a database is never fetched and its
            // tracking ref stays as it was.
            if (git.lsRemote().setRemote(remote.getName()).callAsMap().containsKey(DB)) {
                git.fetch().setRemote(remote.getName()).setRefSpecs(RefMapping.of(DB, tracking(remote), true)).call();
            }
            ObjectId theirs = resolve(repo, tracking(remote));
            // A first fetch moves the tracking ref from null to an id, so changed is true.
            boolean changed = !Objects.equals(before, theirs);
            if (merge && theirs != null) {
                changed |= mergeIn(repo, theirs, remote);
            }
            return changed;
        } catch (GitAPIException | IOException ex) {
            throw new RemoteException("Cannot fetch the review database from " + remote.getName(), ex);
        }
    }

    // Merges the database at theirs into the local one; true when the local database changed
    private static boolean mergeIn(Repository repo, ObjectId theirs, RepositoryRef remote) throws IOException, RemoteException {
        synchronized (ReviewDatabase.class) {
            String message = "Merge review database of " + remote.getName();
            ObjectId ours = resolve(repo, DB);
            // With no local database, the ref is set straight to theirs and no merge commit is
            // made.
            if (ours == null) {
                setDb(repo, null, theirs, message);
                return true;
            }
            try (RevWalk walk = new RevWalk(repo)) {
                RevCommit local = walk.parseCommit(ours);
                RevCommit other = walk.parseCommit(theirs);
                // If theirs is already reachable from ours there is nothing to do. If ours is
                // reachable from theirs, the ref fast-forwards.
                if (walk.isMergedInto(other, local)) {
                    return false;
                }
                if (walk.isMergedInto(local, other)) {
                    setDb(repo, ours, theirs, message);
                    return true;
                }
            }
            // A deletion always wins, otherwise the later change (ties keep ours)
            Map<String, PullRequestEntry> entries = read(repo, ours);
            for (PullRequestEntry entry : read(repo, theirs).values()) {
                PullRequestEntry mine = entries.get(entry.getId());
                // A local tombstone is never replaced. For example, mine changed at 200 and theirs
                // at 150 keeps mine, while a tombstone in theirs replaces mine. Entries only in
                // ours stay, and those only in theirs are added.
                if (mine == null || !mine.isDeleted() && (entry.isDeleted() || entry.getChangeTime() > mine.getChangeTime())) {
                    entries.put(entry.getId(), entry);
                }
            }
            // Both heads become parents. No entries count as written, so no pull request heads are
            // added.
            commit(repo, ours, theirs, entries, Collections.emptyList(), message);
            return true;
        }
    }

    /**
     * Merges the local and the remote database and stores the result on both sides. False when
     * there is no local database or the remote already had it.
     */
    public boolean merge(RepositoryRef remote, boolean force, @Nullable RequestOptions options) throws RemoteException {
        Repository repo = repo();
        try (Git git = new Git(repo)) {
            if (resolve(repo, DB) == null) {
                return false;
            }
            // Fetching and merging first lets the push carry the remote's changes on top of its
            // own history.
            fetch(remote, true, options);
            // DB is read after the fetch because mergeIn may have moved it.
            ObjectId local = resolve(repo, DB);
            RemoteRefUpdate update = git.push().setRemote(remote.getName())
                    .setRefSpecs(RefMapping.of(DB, DB, force)).call().iterator().next().getRemoteUpdate(DB);
            switch (update.getStatus()) {
                case OK:
                    // After a successful push, the tracking ref is forced to the pushed commit,
                    // matching what the remote now holds.
                    RefUpdate tracking = repo.updateRef(tracking(remote));
                    tracking.setNewObjectId(local);
                    tracking.forceUpdate();
                    return true;
                case UP_TO_DATE:
                    return false;
                default:
                    throw new RemoteException("Cannot push the review database to " + remote.getName(),
                            update.getStatus() + (update.getMessage() != null ? ": " + update.getMessage() : ""));
            }
        } catch (GitAPIException | IOException ex) {
            throw new RemoteException("Cannot push the review database to " + remote.getName(), ex);
        }
    }
}
