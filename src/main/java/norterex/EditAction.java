package norterex;

/**
 * Menu action that opens the editor for its comment, with the current body filled in.
 */
class EditAction extends AbstractAction {
	final PositionedComment comment;
	final ReviewCommentProvider owner;

	EditAction(ReviewCommentProvider provider, String name, PositionedComment h) {
		super(name);
		owner = provider;
		comment = h;
	}

	@Override
	protected void perform() {
		this.owner.editComment(this.comment);
	}
}
