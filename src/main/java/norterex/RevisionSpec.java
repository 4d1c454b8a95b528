package norterex;

/** Something {@code Repository.resolve} understands: a full ref name or a commit id. */
public interface RevisionSpec {
    String getSpec();
}
