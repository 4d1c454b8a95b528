/*
 * Menu action that opens the provider's edit dialog for one comment. buildCommentMenu enables it
 * only for hidden comments.
 */
package norterex;

class EditAction extends AbstractAction {
	final PositionedComment comment;
	final ReviewCommentProvider owner;

	EditAction(ReviewCommentProvider provider, String name, PositionedComment comment) {
		super(name);
		owner = provider;
		this.comment = comment;
	}

	@Override
	protected void perform() {
		this.owner.editComment(this.comment);
	}
}
