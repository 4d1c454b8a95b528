package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ReviewUser represents a user of the review database.
 */
public class ReviewUser {
	/**
	 *
	 * @return a new ReviewUser
	 */
	public static ReviewUser create() {
		// Creates a user with no backing entry. Its email is unset until setEmail, and save will
		// create a new entry for it.
		final ReviewUser reviewUser = new ReviewUser(null);
		if (reviewUser == null)
			throw new IllegalStateException(String.format("@NotNull method must not return null"));
		return reviewUser;
	}

	/** In the back-end, ReviewUsers are represented by and stored as {@link PullRequestEntry}s */
	private final PullRequestEntry entry;


	/** The name */
	private String name;
	
	/** The email */
	private String email;
	
	/** The aliases */
	private final List aliases = new ArrayList<>();

	/** The contact URI or null */
	private String contact;

	/**
	 * A null entry means the user has not been stored yet.
	 */
	private ReviewUser(PullRequestEntry entry) {
		this.entry = entry;
	}


	/**
	 *
	 * @param email the email
	 * @param name the name or null
	 * @param contact the contact URI or null
	 * @param aliases the aliases
	 * @return a new ReviewUser with the given data
	 */
	public static ReviewUser of(String email, String name, String contact, List aliases) {
		if (email == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		if (aliases == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
		final ReviewUser reviewUser = new ReviewUser(null);
		reviewUser.setName(name);
		reviewUser.setEmail(email);
		reviewUser.setContact(contact);
		reviewUser.aliases.addAll(aliases);
		if (reviewUser == null)
			throw new IllegalStateException(String.format("@NotNull method must not return null"));
		return reviewUser;
	}

	/**
	 * Create a new review user from the given entries
	 *
	 * @param props the entries
	 * @return the new review user
	 */
	public static ReviewUser fromEntries(Collection props) {
		if (props == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		// The first entry provides the user properties
		final PullRequestEntry entry = (PullRequestEntry) CollectionUtils.sorted(props, EntryOrder.INSTANCE).get(0);
		final RepositoryPath path = Checks.notNull(entry.getPath());
		// User entries must sit directly under the root, and the email comes from that path's
		// name.
		Checks.assertTrue(path.getParent().isRoot());
		final CommentContent entryProps = entry.getProperties();
		final ReviewUser reviewUser = new ReviewUser(entry);
		reviewUser.setEmail(path.getName());
		reviewUser.setName(entryProps.get("name"));
		reviewUser.setContact(entryProps.get("contact"));
		Set aliases = new HashSet<>();
		for (PullRequestEntry ppe : (Collection<PullRequestEntry>) props) {
			Checks.assertTrue(ObjectUtils.areEqual(ppe.getPath(), path));
			final CommentContent props_ = ppe.getProperties();
			// Aliases are merged from all entries, and a missing property counts as empty. The set
			// drops duplicates.
			aliases.addAll(Tokenizer.split(Tokenizer.nullToEmpty(props_.get("aliases")), ",", false));
		}
		// Sorting gives loaded users a stable alias order.
		reviewUser.aliases.addAll(CollectionUtils.sorted(aliases));
		if (reviewUser == null)
			throw new IllegalStateException(String.format("@NotNull method must not return null"));
		return reviewUser;
	}

	/**
	 * Sync this user with the given request builder
	 *
	 * @param user the user
	 * @param requestBuilder the builder
	 */
	public static PullRequestEntry save(ReviewUser user, ReviewDatabase requestBuilder) throws RemoteException {
		if (user == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		if (requestBuilder == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
		final PullRequestEntry entry = user.entry;
		if (entry != null) {
			// Check if we need to make modifications
			final ReviewUser oldUser = fromEntries(Collections.singletonList(entry));
			// The alias comparison is order-sensitive, and the stored aliases come back sorted, so
			// an unsorted alias list is always written again.
			if (ObjectUtils.areEqual(user.email, oldUser.email) && ObjectUtils.areEqual(user.name, oldUser.name) &&
					ObjectUtils.areEqual(user.contact, oldUser.contact) && ObjectUtils.areEqual(user.aliases, oldUser.aliases)) {
				if (entry == null)
					throw new IllegalStateException(String.format("@NotNull method must not return null"));
				return entry;
			}
		}

		final Map props = new HashMap<>();
		// A null name or contact is omitted rather than stored.
		if (user.name != null)
			props.put("name", user.name);
		if (user.contact != null)
			props.put("contact", user.contact);
		if (user.aliases.size() > 0) {
			// Joined with a bare ",", matching the split in fromEntries; e.g. [bob, rob] becomes
			// "bob,rob".
			final StringBuilder builder = new StringBuilder();
			for (Iterator aliasesIterator = user.aliases.iterator(); aliasesIterator.hasNext(); ) {
				final String alias = (String) aliasesIterator.next();
				builder.append(alias);
				if (aliasesIterator.hasNext()) {
					builder.append(",");
				}
			}
			props.put("aliases", builder.toString());
		}

		if (entry == null) {
			// The path is the lowercased email, and fromEntries reads the email back from it, so
			// loaded emails are lowercase.
			final PullRequestEntry newEntry = requestBuilder.createEntry(
					RequestMethod.of("users"),
					RepositoryPath.of(user.email.toLowerCase()),
					"",
					props);
			if (newEntry == null)
				throw new IllegalStateException(String.format("@NotNull method must not return null"));
			return newEntry;
		}
		else {
			// The existing entry is updated in place and returned, so syncUsers can drop it from
			// its obsolete set.
			requestBuilder.updateEntry(entry, null, RepositoryPath.of(user.email.toLowerCase()), "", props);
			if (entry == null)
				throw new IllegalStateException(String.format("@NotNull method must not return null"));
			return entry;
		}
	}

	/**
	 *
	 * @return the email
	 */
	public String getEmail() {
		// Throws for a user whose email was never set, such as one from create().
		final String email = this.email;
		if (email == null)
			throw new IllegalStateException(String.format("@NotNull method must not return null"));
		return email;
	}

	/**
	 *
	 * @param e the email
	 */
	public void setEmail(String e) {
		if (e == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		email = e;
	}

	/**
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 *
	 * @param n the name
	 */
	public void setName(String n) {
		name = n;
	}

	/**
	 *
	 * @return the aliases
	 */
	public List getAliases() {
		// Returns the live list. readFields replaces its contents in place.
		return aliases;
	}

	/**
	 *
	 * @return the contact URI or null
	 */
	public String getContact() {
		return contact;
	}

	/**
	 *
	 * @param contact the contact URI or null
	 */
	public void setContact(String contact) {
		this.contact = contact;
	}
}
