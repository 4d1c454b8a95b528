package norterex;

import java.util.Collections;
import org.eclipse.jgit.lib.ObjectIdRef;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.merge.MergeMessageFormatter;

/** The commit message of an integration. */
public final class CommitMessages {
    private CommitMessages() {
    }

    /** The template with ${source} and ${target} filled in; without one, Git's merge message. */
    public static String build(Branch source, Branch target, Connection c, String template, ResponseHandler h) {
        if (template != null && !template.isBlank()) {
            return template.replace("${source}", source.getDisplayName()).replace("${target}", target.getDisplayName());
        }
        return new MergeMessageFormatter().format(Collections.singletonList(ref(source)), ref(target));
    }

    private static Ref ref(Branch b) {
        return new ObjectIdRef.Unpeeled(Ref.Storage.LOOSE, b.getFullName(), null);
    }
}
