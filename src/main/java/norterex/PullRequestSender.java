package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java.io.IOException;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.Nullable;

/**
 * The pull-request operations on the review database: close, assign, votes, publish and refresh.
 */
public class PullRequestSender {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.review.pullRequest");

    private final Connection connection;
    private final ReviewDatabase database;

    public PullRequestSender(Connection connection) {
        this.connection = connection;
        this.database = new ReviewDatabase(connection);
    }

    private ItemContext currentUser() {
        return ItemContext.fromIdent(new PersonIdent(connection.getReviewQuery().getRepository()));
    }

    // The entries owned by the pull request (its votes and comments), newest first
    private List<PullRequestEntry> votes(PullRequestRecord pr) {
        List<PullRequestEntry> votes = new ArrayList<>(database.findEntries(null, null, null, Collections.singleton(pr.getFirstItem().getOwner().getKey()), null));
        votes.sort(EntryOrder.INSTANCE);
        return votes;
    }

    /**
     * Deletes the pull request and everything it owns; the message is the database commit message.
     */
    public void close(PullRequestRecord pr, String message) throws RemoteException {
        Set<String> owners = new HashSet<>();
        for (PullRequestEntry item : (List<PullRequestEntry>) pr.getItems()) {
            owners.add(item.getOwner().getKey());
        }
        List entries = new ArrayList(pr.getItems());
        entries.addAll(database.findEntries(null, null, null, owners, null));
        database.deleteEntries(entries, message);
    }

    public void assign(PullRequestRecord pr, List assignees) throws RemoteException {
        for (PullRequestEntry item : (List<PullRequestEntry>) pr.getItems()) {
            PullRequestDraft draft = PullRequestDraft.parseOrFail(item);
            draft.addAssignees(assignees);
            database.updateEntry(item, null, null, null, draft.toProperties());
        }
    }

    /**
     * The current user's newest vote on the pull request, or null.
     */
    @Nullable
    public PullRequestComment loadReview(PullRequestRecord pr) {
        String email = currentUser().getEmail();
        for (PullRequestEntry entry : votes(pr)) {
            PullRequestComment comment = PullRequestComment.fromInfo(entry, pr.getSourceHead());
            if (comment != null && comment.getKind() != null && email.equalsIgnoreCase(comment.getAuthor().getEmail())) {
                return comment;
            }
        }
        return null;
    }

    /**
     * Stores the current user's vote; a null state withdraws it.
     */
    public void submitReview(PullRequestRecord pr, @Nullable ReviewState state, @Nullable String comment) throws RemoteException {
        PullRequestComment existing = loadReview(pr);
        if (state == null) {
            if (existing != null) {
                database.deleteEntries(Collections.singletonList(existing.getPullRequestInfo()), "Withdraw review");
            }
            return;
        }
        Map properties = PullRequestCommentParser.fromComment(currentUser(), updateSourceHead(pr), state).toProperties();
        String text = comment != null ? comment : "";
        if (existing != null) {
            database.updateEntry(existing.getPullRequestInfo(), null, null, text, properties);
        } else {
            database.createEntry(RequestMethod.of(pr.getFirstItem().getOwner()), null, text, properties);
        }
    }

    /**
     * The source branch's current commit. When the branch has moved since the pull request was
     * created or last reviewed, the pull request is moved along, so votes on the older head show
     * as changed ("?").
     */
    private Commit updateSourceHead(PullRequestRecord pr) throws RemoteException {
        Ref ref;
        try {
            ref = connection.getReviewQuery().getRepository().exactRef(pr.getSourceRepo().getFullName());
        } catch (IOException e) {
            throw new RemoteException(e);
        }
        if (ref == null || ref.getObjectId() == null || pr.getSourceHead().getId().equals(ref.getObjectId().name())) {
            return pr.getSourceHead();
        }
        Commit head = new Commit(ref.getObjectId());
        for (PullRequestEntry item : (List<PullRequestEntry>) pr.getItems()) {
            PullRequestDraft draft = PullRequestDraft.parseOrFail(item);
            draft.setSourceHead(head);
            database.updateEntry(item, null, null, null, draft.toProperties());
        }
        return head;
    }

    /**
     * Fetches and merges the remote's database; failures are only logged.
     */
    public void refresh(RepositoryRef remote) {
        try {
            database.fetch(remote);
        } catch (RemoteException ex) {
            LOG.warn("Cannot refresh the review database from " + remote.getName(), ex);
        }
    }

    public boolean push(RepositoryRef remote) throws RemoteException {
        return database.merge(remote, false, null);
    }
}
