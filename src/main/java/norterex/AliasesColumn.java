package norterex;

import java.util.Iterator;

/**
 * A table column showing the aliases of a user
*/
final class AliasesColumn extends TableColumn {
	/** Joins the aliases of the given user */
	public static String joinAliases(ReviewUser user) {
		// Joins with ", "; e.g. [bob, rob] becomes "bob, rob", and an empty list gives "".
		final StringBuilder aliases = new StringBuilder();
		for (Iterator iterator = user.getAliases().iterator(); iterator.hasNext(); ) {
			final String alias = (String) iterator.next();
			aliases.append(alias);
			if (iterator.hasNext()) {
				aliases.append(", ");
			}
		}
		return aliases.toString();
	}

	public AliasesColumn() {
		super("Aliases");
	}

	/**
	 * @param user the user
	 * @return the aliases of the user
	 */
	public String aliasText(ReviewUser user) {
		if (user == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		return joinAliases(user);
	}

	@Override
	public String getText(Object userObj) {
		// A null user throws IllegalArgumentException; any other type fails the cast.
		return aliasText((ReviewUser) userObj);
	}
}
