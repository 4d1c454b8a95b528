package norterex;

/**
 * A comment on one line of a changed file.
 */
public interface CommentRow {

    int getPosition();

    boolean isVisibleInList();

    CommentRecord getSource();

    default Commit getCommit() {
        return getSource().getTarget().getCommit();
    }

    default RepositoryPath getFileKey() {
        return getSource().getFile();
    }
}
