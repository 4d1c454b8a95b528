package norterex;

/**
 * A {@link ViewSource} for user views
*/
final class ViewProvider implements ViewSource {

	@Override
	public View create() {
		// Each call returns a new UserView.
		return new UserView();
	}
}
