/*
 * Menu action that, when performed, passes its stored commit, file, line and repository location
 * to the provider's addCommentAsync. The file and line are null for commit-level comments.
 */
package norterex;

class AddCommentAction extends AbstractAction {
	final Commit commit;
	final RepositoryPath version;
	final Integer lineNumber;
	final RepoLocation commentContext;
	final ReviewCommentProvider owner;

	AddCommentAction(ReviewCommentProvider provider, String label, Commit commit, RepositoryPath version, Integer lineNumber, RepoLocation commentContext) {
		super(label);
		owner = provider;
		this.commit = commit;
		this.version = version;
		this.lineNumber = lineNumber;
		this.commentContext = commentContext;
	}

	@Override
	protected void perform() {
		owner.addCommentAsync(commit, version, lineNumber, commentContext);
	}
}
