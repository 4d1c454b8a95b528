package norterex;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;

/**
 * Plain object ids that keep no walk objects alive.
 */
final class ObjectIdConverter {

    private ObjectIdConverter() {
    }

    static ObjectId convert(AnyObjectId id) {
        return id.copy();
    }
}
