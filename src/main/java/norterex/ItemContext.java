/*
 * Captures a commit person's name, email and time from a JGit PersonIdent, and derives display,
 * author and path strings from them.
 */
package norterex;

import java.util.Date;
import org.eclipse.jgit.lib.PersonIdent;

/** A person and a date. */
public final class ItemContext {
    private final String name, email;
    private final Date date;

    private ItemContext(String name, String email, Date date) {
        this.name = name;
        this.email = email;
        this.date = date;
    }

    public static ItemContext fromIdent(PersonIdent p) {
        return new ItemContext(p.getName(), p.getEmailAddress(), Date.from(p.getWhenAsInstant()));
    }

    public static String getDisplayName(ItemContext c) {
        if (c == null) {
            return "";
        }
        // Prefers a non-empty name and falls back to the email, even an empty one. It gives "" for
        // a null context or when both parts are null.
        return c.name != null && !c.name.isEmpty() ? c.name : c.email != null ? c.email : "";
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Date getDate() {
        return date;
    }

    public String getAuthor() {
        // Puts the space in only when both parts are present: name only gives "name", email only
        // gives "<email>", and neither gives "".
        boolean hasName = name != null && !name.isEmpty(), hasEmail = email != null && !email.isEmpty();
        return (hasName ? name : "") + (hasName && hasEmail ? " " : "") + (hasEmail ? "<" + email + ">" : "");
    }

    public String getPath() {
        // The path is the lower-cased email, so addresses that differ only in case give the same
        // path. A null email gives "".
        return email == null ? "" : email.toLowerCase();
    }
}
