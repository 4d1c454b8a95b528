/*
 * Reads a file as it is in one commit: openReader looks the path up in the commit's root tree
 * through BlobStreams and decodes the blob as UTF-8. Each call opens a new stream, which the
 * caller closes.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A file's content in one commit, read as lines.
 */
final class BlobLineSource {

    private final FileEntry file;
    private final RevCommit commit;
    private final Repository repository;

    BlobLineSource(FileEntry file, RevCommit commit, Repository repository) {
        this.file = file;
        this.commit = commit;
        this.repository = repository;
    }

    BufferedReader openReader() throws IOException {
        return new BufferedReader(new InputStreamReader(BlobStreams.open(file, commit.getTree(), repository), StandardCharsets.UTF_8));
    }
}
