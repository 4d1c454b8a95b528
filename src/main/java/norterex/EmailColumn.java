package norterex;

/**
 * A table column showing the email of a user
 */
final class EmailColumn extends TableColumn {
	public EmailColumn() {
		super("Email");
	}

	/**
	 * @param user the user
	 * @return the email of the user
	 */
	public String emailText(ReviewUser user) {
		if (user == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		// Throws IllegalStateException if the user's email was never set.
		return user.getEmail();
	}

	@Override
	public String getText(Object userObj) {
		return emailText((ReviewUser) userObj);
	}
}
