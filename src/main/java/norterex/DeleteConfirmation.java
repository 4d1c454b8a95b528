/*
 * Unlabelled action that deletes the wrapped DeleteAction's comment through the provider's
 * deleteCommentsAsync.
 */
package norterex;

import java.util.Collections;

class DeleteConfirmation extends AbstractAction {
	final DeleteAction action;

	DeleteConfirmation(DeleteAction action) {
		super();
		this.action = action;
	}

	@Override
	protected void perform() {
		action.owner.deleteCommentsAsync(Collections.singletonList(action.comment));
	}
}
