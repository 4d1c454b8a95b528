/*
 * Supplies pull request data to the review tree. load reads every entry through ReviewDatabase,
 * moves file and line comment entries into the pull request index, and turns the remaining entries
 * into per-commit comment lists and an inline comment tree. It then tags reviewable commits with
 * their pull request, swaps the results into the fields under the object lock and notifies
 * listeners. buildReviews, collectIds and collect later read that state to produce and place
 * PullRequestNode rows, and the synchronized getters expose the latest snapshot to other classes.
 */
package norterex;

import com.syntevo.common.gui.ChangeListener;
import com.syntevo.q.gui.ModelListenerList;
import com.syntevo.sc.markdown.MarkdownStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReviewProvider implements ReviewExtension, MarkdownExtension {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.review");
    /**
     * One category shared by every pull request; collectIds files commits and review ids under it,
     * and getCategory maps this provider's key to it.
     */
    public static final ReviewCategory PULL_REQUESTS_ROOT = ReviewCategory.create("Pull Requests", "review-prs://", true);

    /**
     * Tells whether the specified mention points to the given user.
     */
    public static boolean matchesUser(@NotNull String mention, @Nullable ItemContext user, @Nullable UserList userList) {
        // With no user or no user list there is nothing to compare, so the result is false.
        if (user == null || userList == null) {
            return false;
        }

        List<ReviewUser> reviewUsers = userList.findMentions(mention);
        for (ReviewUser reviewUser : reviewUsers) {
            // Either field is enough: a found user with the same email but a different name still
            // matches, unlike isOwnComment, which needs both.
            if (ObjectUtils.areEqual(reviewUser.getName(), user.getName()) || ObjectUtils.areEqual(reviewUser.getEmail(), user.getEmail())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty list when no index is loaded. Otherwise it makes one PullRequestNode per
     * pull request, ordered by ReviewThreadComparator, and reuses nodes already present as keys of
     * commentMap so existing rows keep their identity while their record and comments are
     * refreshed.
     */
    public static List buildReviewList(PullRequestIndex reviewSet, ReviewIndex reviewIndex, List nodes, Map commentMap, MarkdownStyle markdownStyle) {
        if (reviewSet == null) {
            return Collections.emptyList();
        }

        Map<Branch, Commit> sources = new HashMap<>();
        Map<Branch, Commit> updatedSources = new HashMap<>();

        Set<Commit> knownHeads = reviewIndex.getKnownHeads();

        for (Object obj : nodes) {
            ReviewEntry entry = (ReviewEntry) obj;
            Branch branch = entry.getBranch();
            Commit commit = entry.getRevision();

            if (branch.isRoot()) {
                sources.put(branch, commit);
            } else if (branch.isUpdated() && knownHeads.contains(Checks.notNull(branch.getHeadId()))) {
                updatedSources.put(Branch.forRoot(branch.getRoot()), commit);
            }
        }

        // Indexes the existing pull request nodes by the key pair of their record so the loop
        // below can find them again.
        Map<RefPair, PullRequestNode> existing = new HashMap<>();
        for (TreeNode treeNode : (Set<TreeNode>) commentMap.keySet()) {
            if (treeNode instanceof PullRequestNode) {
                PullRequestNode reviewNode = (PullRequestNode) treeNode;
                existing.put(PullRequestRecord.toPair(reviewNode.getPullRequest()), reviewNode);
            }
        }

        List<PullRequestRecord> list = CollectionUtils.sorted(reviewSet.values(), new ReviewThreadComparator());
        List result = new ArrayList<>();
        for (PullRequestRecord thread : list) {
            PullRequestNode reviewNode = existing.get(PullRequestRecord.toPair(thread));
            if (reviewNode == null) {
                // A new node is made only when no existing node has the same pair.
                reviewNode = new PullRequestNode(thread, markdownStyle);
            } else {
                reviewNode.setPullRequest(thread);
            }

            result.add(reviewNode);

            // Comments are rebuilt on every call, for new and reused nodes alike, each wrapped in
            // a CommentRenderer with the current markdown style.
            List comments = new ArrayList<>();
            for (PullRequestComment pullRequestComment : (List<PullRequestComment>) thread.getComments()) {
                comments.add(new CommentRenderer(pullRequestComment, markdownStyle));
            }

            reviewNode.setComments(comments);
        }

        return result;
    }

    private final PullRequestContext host;
    /**
     * Created per instance; getCategory compares by reference, so only this exact key maps to the
     * root category.
     */
    private final ReviewKey reviewKey = new PullRequestsSection();
    private final ModelListenerList listeners = new ModelListenerList();
    /**
     * Null until a load finds an index, and set back to null when loading fails; isAvailable
     * depends on it.
     */
    private ReviewIndex reviewIndex;
    private PullRequestIndex reviewSet;
    /**
     * Per-commit lists of CommitComment views, oldest first, replaced as a whole on each load and
     * null before the first one.
     */
    private Map commentMap;
    private CommentTree commentTree;
    /**
     * Starts as the default style, but load overwrites it with the MarkdownOptions it built, which
     * is null when no index was found.
     */
    private MarkdownStyle markdownStyle = MarkdownStyle.DEFAULT;

    public ReviewProvider(PullRequestContext host) {
        this.host = host;
    }

    @Override
    public void load(@NotNull ReviewTree tree, @NotNull ReviewListener reviewListener, @NotNull Connection connection) {
        // A disabled provider returns before touching any field, so earlier state stays and no
        // listener is notified.
        if (!host.getSettings().isEnabled()) {
            return;
        }

        ReviewQuery query = connection.getQuery();
        MarkdownOptions markdownOptions = null;
        Set<PullRequestEntry> prEntries = null;
        ReviewDatabase builder = new ReviewDatabase(connection);
        ReviewIndex reviewIndex = builder.getIndex();
        PullRequestIndex reviewSet = null;
        Map commentMap = null;
        CommentTree commentTree = null;
        // With no index every local stays null, and that empty state is still published below.
        if (reviewIndex != null) {
            try {
                ItemContext itemContext = query.getItemContext();
                Collection<PullRequestEntry> entries = builder.findEntries(null, null, null, Collections.emptySet(), null);

                UserList users = UserList.load(builder);
                // Falls back to an empty list so the mention lookups below never get a null user
                // list.
                if (users == null) users = UserList.empty();

                markdownOptions = new MarkdownOptions(users);

                Set<ReviewEntry> expanded = tree.getRefs();
                prEntries = new HashSet<>();
                // Order matters because both extractors remove what they take from entries. Line
                // comments are filtered by the keys of the file comments taken first, so
                // findEntries must return a collection that supports removal.
                prEntries.addAll(extractFileComments(entries));
                prEntries.addAll(extractLineComments(entries, prEntries));
                reviewSet = PullRequestIndex.create(prEntries, itemContext, expanded, query);

                // Only entries neither extractor took reach toCommentSet, so pull request entries
                // are not turned into comment records.
                Set<CommentRecord> comments = toCommentSet(entries);
                commentMap = buildCommentMap(comments, users, itemContext, markdownOptions);
                commentTree = buildCommentTree(comments, users, itemContext, markdownOptions);

                // Only commits the query reports as reviewable get the pull request attached;
                // collectIds later reads that ReviewSource back from the tree items.
                for (PullRequestRecord thread : (Collection<PullRequestRecord>) reviewSet.values()) {
                    for (Commit commit : (List<Commit>) thread.getCommits()) {
                        if (query.isReviewable(commit)) {
                            reviewListener.forCommit(commit, false).setData(new ReviewSource(thread));
                        }
                    }
                }
            } catch (RemoteException ex) {
                LOG.error(ex.getMessage(), ex);
                // Clears the index so isAvailable turns false, but values built before the
                // failure, such as markdownOptions or reviewSet, are still published below.
                reviewIndex = null;
            }
        }

        // All five fields are swapped in one locked block, and buildReviews reads them in one too,
        // so it sees either the old set or the new one.
        synchronized (this) {
            this.reviewIndex = reviewIndex;
            this.reviewSet = reviewSet;
            this.commentMap = commentMap;
            this.commentTree = commentTree;
            this.markdownStyle = markdownOptions;
        }

        // Fired outside the lock and after the swap, even when nothing was loaded.
        this.listeners.fireChanged(this);
    }

    @Override
    public void collectIds(@NotNull ReviewTree reviewTree, MultiMap commitToReviewItemsMap, MultiMap sectionToReviewsMap) {
        Iterator iterator = reviewTree.getItems().iterator();

        while (iterator.hasNext()) {
            TreeItem item = (TreeItem) iterator.next();
            ReviewSource data = item.getData();
            // Items without a ReviewSource are skipped. For each pull request item, its own commit
            // and all of the thread's commits are filed under both the review id and the root
            // category, and the id is listed under the root section.
            if (data instanceof ReviewSource) {
                Commit commit = item.getCommit();
                // A tagged item with no commit is logged and skipped.
                if (commit == null) {
                    LOG.warn("Node \'" + item + "\' has no ID.");
                } else {
                    PullRequestRecord thread = ((ReviewSource) data).getReview();
                    RefPair id = ReviewPrUri.of(thread);
                    commitToReviewItemsMap.put(id, commit);
                    commitToReviewItemsMap.put(id, thread.getCommits());
                    commitToReviewItemsMap.put(PULL_REQUESTS_ROOT, commit);
                    commitToReviewItemsMap.put(PULL_REQUESTS_ROOT, thread.getCommits());
                    sectionToReviewsMap.put(PULL_REQUESTS_ROOT, id);
                }
            }
        }

    }

    @Override
    public RefPair getReviewId(@NotNull TreeNode node) {
        if (node instanceof PullRequestNode) {
            PullRequestNode reviewNode = (PullRequestNode) node;
            PullRequestRecord thread = reviewNode.getPullRequest();
            return ReviewPrUri.of(thread);
        } else {
            return null;
        }
    }

    @Override
    @Nullable
    public ReviewCategory getCategory(@NotNull ReviewKey key) {
        // Reference comparison; any other key, even an equal one, gets null.
        return key == this.reviewKey ? PULL_REQUESTS_ROOT : null;
    }

    @Override
    public void visit(@NotNull ReviewVisitor visitor) {
    }

    @Override
    @NotNull
    public List buildReviews(@NotNull List nodes, @NotNull Map nodesMap, @NotNull Connection connection) {
        List reviews;
        // Reads index, set and style under one lock so they come from the same load. nodesMap acts
        // as the commentMap whose keys supply reusable nodes.
        synchronized (this) {
            reviews = buildReviewList(this.reviewSet, this.reviewIndex, nodes, nodesMap, this.markdownStyle);
        }
        return reviews;
    }

    @Override
    public void collect(@NotNull List nodes, @NotNull SectionTree nodeMap) {
        Iterator iterator = nodes.iterator();

        while (iterator.hasNext()) {
            TreeNode node = (TreeNode) iterator.next();
            // Only PullRequestNode rows go into this provider's section; all other nodes are
            // ignored.
            if (node instanceof PullRequestNode) {
                nodeMap.addRow(this.reviewKey, node);
            }
        }

    }

    synchronized boolean isAvailable() {
        // True only while enabled and after a load that produced an index.
        return this.host.getSettings().isEnabled() && this.reviewIndex != null;
    }

    synchronized Map getCommentMap() {
        // Returns the stored map itself, not a copy, and null before any successful load.
        return this.commentMap;
    }

    synchronized CommentTree getCommentTree() {
        return this.commentTree;
    }

    synchronized PullRequestIndex getReviewSet() {
        return this.reviewSet;
    }

    synchronized MarkdownStyle getMarkdownStyle() {
        return this.markdownStyle;
    }

    synchronized void addListener(@NotNull ChangeListener listener) {
        this.listeners.add(listener);
    }

    synchronized void removeListener(@NotNull ChangeListener listener) {
        this.listeners.remove(listener);
    }

    @NotNull
    private Set toCommentSet(@NotNull Collection entries) {
        // Entries that CommentRecord.fromEntry returns null for are dropped without notice.
        Set result = new HashSet();
        for (PullRequestEntry entry : (Collection<PullRequestEntry>) entries) {
            CommentRecord parsed = CommentRecord.fromEntry(entry);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        return result;
    }

    /**
     * Moves every entry that PullRequestDraft.parse accepts out of entries and into the returned
     * set; iterator.remove needs a collection that supports removal.
     */
    private static Set extractFileComments(@NotNull Collection entries) {
        Set entriesFiles = new HashSet();
        Iterator iterator = entries.iterator();

        while (iterator.hasNext()) {
            PullRequestEntry entry = (PullRequestEntry) iterator.next();
            if (PullRequestDraft.parse(entry) != null) {
                iterator.remove();
                entriesFiles.add(entry);
            }
        }

        return entriesFiles;
    }

    /**
     * First collects the owner ids of the file entries taken earlier, then moves out every
     * remaining entry that fromInfoFiltered accepts against those ids.
     */
    private static Set extractLineComments(@NotNull Collection entries, @NotNull Set fileCommentEntries) {
        Set commentIds = new HashSet();
        for (PullRequestEntry fileCommentEntry : (Set<PullRequestEntry>) fileCommentEntries) {
            commentIds.add(fileCommentEntry.getOwner());
        }

        Set prCommentEntries = new HashSet();
        Iterator iterator = entries.iterator();

        while (iterator.hasNext()) {
            PullRequestEntry entry = (PullRequestEntry) iterator.next();
            if (PullRequestCommentParser.fromInfoFiltered(entry, commentIds) != null) {
                iterator.remove();
                prCommentEntries.add(entry);
            }
        }

        return prCommentEntries;
    }

    /**
     * Takes only records with no file and adds each as a CommitComment to the list for its target
     * commit, creating the list on first use.
     */
    private static Map buildCommentMap(@NotNull Collection comments, @NotNull UserList userList, @Nullable ItemContext user, @NotNull MarkdownOptions markdownOptions) {
        Map<Commit, List> commentsMap = new HashMap<>();
        for (CommentRecord commentRecord : (Collection<CommentRecord>) comments) {
            if (commentRecord.getFile() == null) {
                Commit commit = Checks.notNull(commentRecord.getTarget().getCommit());
                List views = commentsMap.get(commit);
                if (views == null) {
                    views = new ArrayList();
                    commentsMap.put(commit, views);
                }

                List mentions = getReviewerNames(commentRecord, userList);
                boolean own = isOwnComment(commentRecord, user);
                boolean mentioned = matchesUser(commentRecord.getText(), user, userList);
                views.add(new CommitComment(commentRecord, mentions, own, mentioned, own, markdownOptions));
            }
        }

        // Oldest first: the records come from a hash set, in no stable order.
        for (List views : commentsMap.values()) {
            views.sort(Comparator.comparing(view -> ((CommitComment) view).getDate()));
        }
        return commentsMap;
    }

    /**
     * Builds ordered per-commit, per-file lists of inline comments. Top-level comments are sorted
     * by CommentComparator, replies are then inserted right after their parent one tree level per
     * pass, and any reply whose parent never appears in a list is appended at the end.
     */
    private static CommentTree buildCommentTree(@NotNull Collection comments, @NotNull UserList users, @Nullable ItemContext user, MarkdownOptions markdownOptions) {
        CommentTree result = new CommentTree();
        List inlines = new ArrayList();

        for (CommentRecord record : (Collection<CommentRecord>) comments) {
            // A record counts as inline only with both a file and a position.
            if (record.getFile() != null && record.getPosition() != null) {
                inlines.add(record);
            }
        }

        // With no inline comments the tree stays empty.
        if (inlines.isEmpty()) return result;

        // Wrap the inline comments and group them by their own ID.
        MultiMap<CommentOwner, PositionedComment> relationMap = MultiMap.create();
        for (CommentRecord record : (List<CommentRecord>) inlines) {
            List mentions = getReviewerNames(record, users);
            boolean own = isOwnComment(record, user);
            boolean mentioned = matchesUser(record.getText(), user, users);
            PositionedComment comment = new PositionedComment(record, mentions, own, mentioned, own, markdownOptions);

            CommentOwner owner = record.getOwner();
            relationMap.put(owner, comment);
        }

        // Orient everything from the children towards the parent.
        MultiMap<PositionedComment, PositionedComment> orienting = MultiMap.create();
        for (CommentOwner commentOwner : (java.util.Set<CommentOwner>) relationMap.keys()) {
            for (PositionedComment positionedComment : (java.util.Set<PositionedComment>) relationMap.get(commentOwner)) {
                // A reply must resolve to exactly one comment with the parent's owner id. With
                // zero or several matches it is logged and left out of the tree entirely.
                CommentOwner providerParent = positionedComment.getSource().getReplyTo();
                if (providerParent == null) {
                    // Top-level comments go straight into their commit and file list, which is
                    // sorted again after each add.
                    List list = result.getOrCreate(positionedComment.getCommit(), Checks.notNull(positionedComment.getFileKey()), true);
                    Checks.notNull(list).add(positionedComment);
                    Collections.sort(list, CommentComparator.INSTANCE);
                } else {
                    Set parents = relationMap.get(providerParent);
                    if (parents.size() != 1) {
                        LOG.warn("No unique in-reply-to comment " + providerParent + " for " + positionedComment.getSource().getOwner() + " not found.");
                    } else {
                        PositionedComment posParent = (PositionedComment) parents.iterator().next();
                        positionedComment.setParent(posParent);
                        orienting.put(posParent, positionedComment);
                    }
                }
            }
        }

        // Attach the things to the right positions in the right order into the result tree, 1 tree level at a time.
        while (!orienting.isEmpty()) {
            boolean placedSomething = false;

            // Iterates over a copy of the keys because placed parents are removed from orienting
            // inside the loop.
            for (PositionedComment parent : new HashSet<>(orienting.keys())) {
                List directChildren;
                int parentPosition;
                directChildren = Checks.notNull(result.getOrCreate(parent.getCommit(), Checks.notNull(parent.getFileKey()), true));
                parentPosition = directChildren.indexOf(parent);
                if (parentPosition >= 0) {
                    List<PositionedComment> children = CollectionUtils.sorted(orienting.get(parent), CommentComparator.INSTANCE);
                    orienting.remove(parent);
                    directChildren.addAll(parentPosition + 1, children);
                    placedSomething = true;
                }
            }

            // A pass that places nothing means the remaining parents can never be found, so
            // looping again would not end.
            if (!placedSomething) {
                break;
            }
        }

        // Leftover replies, such as two comments that reply to each other, are appended after
        // everything else, grouped by parent in comparator order.
        if (!orienting.isEmpty()) {
            LOG.warn("Some comments could not be attached to their parents -- attaching them to the end of the line now.");
            for (PositionedComment positionedComment : (List<PositionedComment>) CollectionUtils.sorted(orienting.keys(), CommentComparator.INSTANCE)) {
                for (PositionedComment child : (java.util.Set<PositionedComment>) orienting.get(positionedComment)) {
                    List list = result.getOrCreate(child.getCommit(), Checks.notNull(child.getFileKey()), true);
                    Checks.notNull(list).add(child);
                }
            }
        }

        return result;
    }

    /**
     * Own only when both name and email equal the user's; with no user the result is false.
     */
    private static boolean isOwnComment(@NotNull CommentRecord commentRecord, @Nullable ItemContext user) {
        if (user == null) {
            return false;
        }
        String selfName = user.getName();
        String selfEmail = user.getEmail();

        ItemContext author;

        author = commentRecord.getAuthor();

        return ObjectUtils.areEqual(author.getName(), selfName) && ObjectUtils.areEqual(author.getEmail(), selfEmail);
    }

    /**
     * Collects the name of every user that findMentions returns for the text, in that order;
     * nothing is deduplicated here.
     */
    private static List getReviewerNames(@NotNull CommentRecord commentRecord, @NotNull UserList userList) {
        List names = new ArrayList();
        for (ReviewUser reviewUser : (List<ReviewUser>) userList.findMentions(commentRecord.getText())) {
            names.add(reviewUser.getName());
        }

        return names;
    }
}
