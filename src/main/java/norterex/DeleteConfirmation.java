package norterex;

import java.util.Collections;

/**
 * Callback given to confirmDelete; it schedules deletion of just the action's single comment.
 */
class DeleteConfirmation extends AbstractAction {
	final DeleteAction action;

	DeleteConfirmation(DeleteAction action1) {
		super();
		action = action1;
	}

	@Override
	protected void perform() {
		action.owner.deleteCommentsAsync(Collections.singletonList(action.comment));
	}
}
