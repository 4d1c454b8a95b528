package norterex;

/** The remote chosen now. */
public interface RepoSource {
    RepositoryRef getRepo();
}
