package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list of {@link ReviewUser}s
 */
public class UserList {

	private static final Logger log = LoggerFactory.getLogger("norterex.core.review");
	
	/** The users */
	private final List users;
	
	/**
	 * Maps the lowercased email, name and each alias to their user. On a key collision, the later
	 * user in the list wins.
	 */
	private final Map usersByName;


	/**
	 *
	 * @return a user list containing no users
	 */
	public static UserList empty() {
		// Backed by a modifiable list.
		return new UserList(new ArrayList<>());
	}


	/**
	 *
	 * @param users the users to include
	 * @return a user list containing the given users
	 */
	public static UserList of(List users) {
		if (users == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		// Keeps the given list, and the lookup map is built once in the constructor, so later list
		// changes don't reach it.
		return new UserList(users);
	}

	/**
	 * Load the user list
	 * @param requestBuilder the builder
	 * @return the new user list
	 */
	public static UserList load(ReviewDatabase requestBuilder) {
		if (requestBuilder == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		MultiMap usersMap = MultiMap.create();
		final Collection props = requestBuilder.findEntries(
				Collections.emptySet(), Collections.emptySet(),
				Collections.emptySet(), Collections.singleton("users"),
				null);

		for (PullRequestEntry entry : (Collection<PullRequestEntry>) props) {
			final RepositoryPath kind = entry.getPath();
			// Entries with no path or a root path are logged and skipped.
			if (kind == null || kind.isRoot()) {
				log.warn("Invalid user path '" + kind + "'.");
			}
			else {
				usersMap.put(kind.getName(), entry);
			}
		}
		List users = new ArrayList<>();
		// Sorted names give a stable user order.
		for (String userName : (List<String>) CollectionUtils.sorted(usersMap.keys())) {
			final Collection userProperties = usersMap.get(userName);
			final ReviewUser user = ReviewUser.fromEntries(userProperties);
			users.add(user);
		}

		return new UserList(users);
	}

	/**
	 * Syncs the given list with the server
	 * @param users the user list to sync
	 * @param requestBuilder the request builder
	 * @param requestOptions the request options
	 */
	public static void syncUsers(UserList users, ReviewDatabase requestBuilder, RequestOptions requestOptions) throws RemoteException {
		if (users == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		if (requestBuilder == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
		// requestOptions is dereferenced, so it must not be null.
		requestOptions.setMessage(LabelUtils.getLabel("Adding users"));
		// Starts with every stored user entry. Each saved user removes its own entry, and whatever
		// remains is deleted.
		Set obsoleteUsers = new HashSet<>(requestBuilder.findEntries(
				Collections.emptySet(), Collections.emptySet(),
				Collections.emptySet(), Collections.singleton("users"),
				null));

		// Sync our users
		for (ReviewUser user : (Iterable<ReviewUser>) new UserIterable(users.users, requestOptions)) {
			final PullRequestEntry userEntry = ReviewUser.save(user, requestBuilder);
			obsoleteUsers.remove(userEntry);
		}

		// Remove obsolete users
		requestBuilder.deleteEntries(obsoleteUsers, "Delete obsolete users.");
	}

	public static boolean isNameChar(char c) {
		// Letters, digits and underscore; this rule is shared by isValidName and mention scanning.
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/**
	 * @param name the name to verify
	 * @return <code>true</code> if the given name consists only of letters, digits and underscores
	 */
	public static boolean isValidName(String name) {
		if (name == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		// An empty name passes, since the loop never runs.
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!isNameChar(ch))
				return false;
		}
		return true;
	}

	/**
	 * Create a new user list.
	 * 
	 * @param users the users it should contain
	 */
	private UserList(List users) {
		this.users = users;

		usersByName = new HashMap<>();
		for (ReviewUser user : (List<ReviewUser>) users) {
			usersByName.put(user.getEmail().toLowerCase(), user);
			final String name = user.getName();
			if (name != null) {
				usersByName.put(name.toLowerCase(), user);
			}
			for (String alias : (List<String>) user.getAliases()) {
				usersByName.put(alias.toLowerCase(), user);
			}
		}
	}

	/**
	 * @return the users
	 */
	public List getUsers() {
		return Collections.unmodifiableList(users);
	}

	/**
	 * searches for a {@link ReviewUser} with the given name or email
	 * 
	 * @param nameOrEmail the name or email
	 * @return the user or <code>null</code>
	 */
	public ReviewUser findUser(String nameOrEmail) {
		if (nameOrEmail == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		// The constructor stored every key lowercased.
		return (ReviewUser) usersByName.get(nameOrEmail.toLowerCase());
	}

	/**
	 * @param comment the comment to search for mentions
	 * @return a list of {@link ReviewUser}s mentioned in the given comment
	 */
	public List findMentions(String comment) {
		if (comment == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		final List mentions = new ArrayList<>();
		for (int i = 0; i < comment.length(); i++) {
			char ch = comment.charAt(i);
			if (ch != '@')
				continue;
			// Skips the '@'. j may reach length so that a name ending the comment is still taken.
			int start = ++i;
			for (int j = start; j <= comment.length(); j++) {
				if (j < comment.length() && isNameChar(comment.charAt(j)))
					continue;
				// E.g. "hi @Bob, see" looks up "bob".
				String mention = comment.substring(start, j).toLowerCase();
				final ReviewUser user = (ReviewUser) usersByName.get(mention);
				// Each user is listed once, in order of first mention.
				if (user != null && !mentions.contains(user)) {
					mentions.add(user);
				}
				// After the outer i++, scanning resumes at the character that ended the name, so
				// "@a@b" finds both names.
				i = j - 1;
				break;
			}

		}
		return mentions;
	}
}
