package norterex;

/**
 * A table column showing the name of a user
 */
final class NameColumn extends TableColumn {
	public NameColumn() {
		super("Name");
	}

	/**
	 * @param user the user
	 * @return the name of the user
	 */
	public String nameText(ReviewUser user) {
		if (user == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		// May return null, since the name is optional.
		return user.getName();
	}

	@Override
	public String getText(Object userObj) {
		return nameText((ReviewUser) userObj);
	}
}
