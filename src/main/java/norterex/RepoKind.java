/*
 * Whether a repository directory has a working tree or is bare, as Repository.getKind decides.
 */
package norterex;

public enum RepoKind {
    LOCAL, BARE
}
