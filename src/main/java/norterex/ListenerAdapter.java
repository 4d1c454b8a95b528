/*
 * Wraps a change listener so that changes reported by the review model reach it with the comment
 * provider as the source. Equality compares provider and listener, so removeListener can match the
 * adapter that addListener registered earlier.
 */
package norterex;

import com.syntevo.common.gui.ChangeListener;

class ListenerAdapter implements ChangeListener<ReviewProvider> {
	final ChangeListener listener;
	final ReviewCommentProvider owner;

	ListenerAdapter(ReviewCommentProvider provider, ChangeListener listener) {
		owner = provider;
		this.listener = listener;
	}

	@Override
	public void onChange(ReviewProvider reviewProvider) {
			this.listener.onChange(owner);

	}

	@Override
	public boolean equals(Object o) {
		// Provider identity and listener equality must both match, and hashCode uses only the
		// listener, which stays consistent with this.
		return o instanceof ListenerAdapter && ((ListenerAdapter) o).owner == owner && ((ListenerAdapter) o).listener.equals(listener);
	}

	@Override
	public int hashCode() {
		return listener.hashCode();
	}
}
