/*
 * Menu action that opens the provider's reply dialog for one positioned comment when performed.
 */
package norterex;

class ReplyAction extends AbstractAction {
	final PositionedComment comment;
	final ReviewCommentProvider owner;

	ReplyAction(ReviewCommentProvider provider, String name, PositionedComment h) {
		super(name);
		owner = provider;
		comment = h;
	}

	@Override
	protected void perform() {
		this.owner.replyComment(this.comment);
	}
}
