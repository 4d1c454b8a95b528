/*
 * Creates a pull request in two queued steps. The first step runs on the session's task queue and
 * reads everything the dialog needs: the current branch, the local heads as possible targets, the
 * users, the existing pull requests and the git-flow settings. It then returns a callback that
 * opens the dialog. Confirming the dialog queues a second task, CreateTask. That task builds an
 * in-memory merge commit of the target and source heads and stores a pull request entry that
 * references it in the review database.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Creates a pull request from the current branch: asks for target, message and assignees, then
 * stores the request with a merge commit of both heads as its first head.
 */
public final class CreatePullRequestAction extends AbstractAction {

    private final RepoLocation location;
    private final ActionExecutor session;
    private final PullRequestContext context;

    public CreatePullRequestAction(RepoLocation location, ActionExecutor session, PullRequestContext context) {
        super(LabelUtils.getLabel("Create Pull Request..."));
        this.location = location;
        this.session = session;
        this.context = context;
    }

    @Override
    protected void perform() {
        // The lambda runs on the queue. It returns a second lambda that opens the dialog later,
        // after the finally block has closed the connection, so every value the dialog uses is
        // loaded before returning.
        session.getQueue().submit((s, o, h, l) -> {
            Connection connection = s.open(location);
            try {
                ReviewQuery query = connection.getReviewQuery();
                Branch source = query.getCurrentBranch();
                // Without a checked-out branch there is no source, so the job stops with a message
                // and a hint instead of opening the dialog.
                if (source == null) {
                    throw new OperationException("No current branch.", "Check out the branch the pull request is created from.");
                }
                List<ReviewEntry> heads = new ArrayList<>();
                List<ReviewEntry> remotes = new ArrayList<>();
                RefLists.collect(null, heads, remotes, query.getRepository());
                // Only local heads are offered as targets; remote refs are collected only so the
                // pull request index can match entries against them.
                Set targets = new HashSet<>(ReviewEntry.toBranches(heads));
                ReviewDatabase database = new ReviewDatabase(connection);
                UserList users = UserList.load(database);
                List<ReviewEntry> entries = new ArrayList<>(heads);
                entries.addAll(remotes);
                // Passing null for every criterion loads all review entries, so the index covers
                // every existing pull request.
                PullRequestIndex index = PullRequestIndex.create(database.findEntries(null, null, null, null, null), query.getItemContext(), entries, query);
                FlowConfig flow = FlowConfig.fromQuery(query);
                return x -> {
                    CreatePullRequestDialog dialog = new CreatePullRequestDialog(targets, index, source, users, flow, context.getDialogSizes(), x);
                    dialog.open(new AbstractAction() {
                        @Override
                        protected void perform() {
                            // A separate task does the creation, so the dialog's values are read
                            // only after the user confirms.
                            session.getQueue().submit(new CreateTask(dialog, source), new ActionLabel("Create Pull Request"));
                        }
                    });
                };
            } finally {
                connection.close();
            }
        }, new ActionLabel("Prepare Pull Request"));
    }

    /**
     * Reads the dialog's target, assignees and message when it runs, so it must be created only
     * after the dialog is confirmed.
     */
    private final class CreateTask extends CommentTask {

        private final CreatePullRequestDialog dialog;
        private final Branch source;

        CreateTask(CreatePullRequestDialog dialog, Branch source) {
            super(location, session.getTaskListener());
            this.dialog = dialog;
            this.source = source;
        }

        @Override
        protected void execute(Connection connection, ItemContext user, ResponseBody body, ResponseMeta meta, RequestOptions options, ResponseHandler handler, TaskListener listener) throws OperationException {
            Repository repository = connection.getReviewQuery().getRepository();
            Branch target = dialog.getTargetBranch();
            try (RevWalk walk = new RevWalk(repository); ObjectInserter inserter = repository.newObjectInserter()) {
                // The "^{commit}" suffix peels a ref that points to a tag down to its commit
                // before parsing.
                RevCommit targetHead = walk.parseCommit(repository.resolve(target.getFullName() + "^{commit}"));
                RevCommit sourceHead = walk.parseCommit(repository.resolve(source.getFullName() + "^{commit}"));
                // The merge result's tree, or the target's tree when the branches conflict.
                ResolveMerger merger = (ResolveMerger) MergeStrategy.RECURSIVE.newMerger(repository, true);
                // The merger is created in-core, so the merge touches neither the index nor the
                // working tree.
                ObjectId tree = merger.merge(targetHead, sourceHead) ? merger.getResultTreeId() : targetHead.getTree();
                PersonIdent ident = new PersonIdent(user.getName(), user.getEmail());
                CommitBuilder merge = new CommitBuilder();
                merge.setTreeId(tree);
                // The target is the first parent and the source the second, like a merge of the
                // source into the target.
                merge.setParentIds(targetHead, sourceHead);
                merge.setAuthor(ident);
                merge.setCommitter(ident);
                merge.setMessage("Pull request " + source.getShortName() + " into " + target.getShortName());
                ObjectId head = inserter.insert(merge);
                // The flush writes the inserted commit to the repository before the review entry
                // references its id.
                inserter.flush();
                // The draft keeps three commits: the new merge commit as the request's head, plus
                // the target and source heads it was built from.
                PullRequestDraft draft = PullRequestDraft.create(target, new Commit(head), new Commit(targetHead), new Commit(sourceHead), user);
                draft.addAssignees(dialog.getAssignees());
                // The entry is filed under the source branch's short name and carries the dialog
                // message and the draft's properties.
                new ReviewDatabase(connection).createEntry(RequestMethod.PULL_REQUEST, RepositoryPath.of(source.getShortName()), dialog.getMessage(), draft.toProperties());
            } catch (IOException e) {
                // IO failures from resolving, merging or inserting reach the task as a
                // RemoteException.
                throw new RemoteException(e);
            }
        }
    }
}
