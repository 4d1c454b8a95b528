/*
 * Immutable value for one pull request read from a hosting server: its number, state, author,
 * source and target branches with their head commits, timestamps and target repository. Its
 * toString is the one-line summary used in plain-text listings.
 */
package norterex;

import java.util.Date;

/**
 * A pull request on the hosting server.
 */
final class PullRequest {

    private final long number;
    private final String title;
    private final String state;
    private final String user;
    private final String sourceBranch;
    private final String sourceHead;
    private final String targetBranch;
    private final String targetHead;
    private final Date createdAt;
    private final Date updatedAt;
    private final HostedRepository repository;

    PullRequest(long number, String title, String state, String user, String sourceBranch, String sourceHead,
                String targetBranch, String targetHead, Date createdAt, Date updatedAt, HostedRepository repository) {
        this.number = number;
        this.title = title;
        this.state = state;
        this.user = user;
        this.sourceBranch = sourceBranch;
        this.sourceHead = sourceHead;
        this.targetBranch = targetBranch;
        this.targetHead = targetHead;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.repository = repository;
    }

    long getNumber() {
        return number;
    }

    HostedRepository getRepository() {
        return repository;
    }

    @Override
    public String toString() {
        // Renders like "owner/app#12 [open] Fix build (bob) fix@1a2b3c4 -> main@9f8e7d6", followed
        // by the opened and updated instants in ISO-8601 UTC form.
        return repository + "#" + number + " [" + state + "] " + title + " (" + user + ") "
               + sourceBranch + "@" + shortId(sourceHead) + " -> " + targetBranch + "@" + shortId(targetHead)
               + ", opened " + createdAt.toInstant() + ", updated " + updatedAt.toInstant();
    }

    /**
     * Keeps the first seven characters, or the whole string when it is shorter, so a short id
     * never makes substring throw.
     */
    private static String shortId(String sha) {
        return sha.substring(0, Math.min(7, sha.length()));
    }

    /**
     * The repository a pull request targets.
     */
    static final class HostedRepository {

        private final long id;
        private final String fullName;

        HostedRepository(long id, String fullName) {
            this.id = id;
            this.fullName = fullName;
        }

        long getId() {
            return id;
        }

        /**
         * The full name is what PullRequest.toString prints before the "#" and number.
         */
        @Override
        public String toString() {
            return fullName;
        }
    }
}
