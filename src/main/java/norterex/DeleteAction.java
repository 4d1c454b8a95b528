/*
 * Menu action that shows a delete confirmation for its single comment. The DeleteConfirmation it
 * passes along is what triggers the provider's asynchronous deletion.
 */
package norterex;

import java.util.Collections;

class DeleteAction extends AbstractAction {
	final PositionedComment comment;
	final ReviewCommentProvider owner;

	DeleteAction(ReviewCommentProvider provider, String name, PositionedComment h) {
		super(name);
		owner = provider;
		comment = h;
	}

	@Override
	protected void perform() {
		CommentFormatter.confirmDelete(Collections.singletonList(this.comment), this.owner.viewContext.getDateSettings(), new DeleteConfirmation(this), this.owner.session.getTaskListener());
	}
}
