package norterex;

/**
 * A file by its repository-relative path ('/' separators).
 */
final class FileEntry {

    private final String path;

    FileEntry(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }
}
