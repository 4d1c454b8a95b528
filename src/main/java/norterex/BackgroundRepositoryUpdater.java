/*
 * Polls and fetches enabled repositories in the background. start checks its arguments, builds one
 * instance and runs a first pass at once. The constructor hands the instance to a BackgroundTimer
 * started with a 10,000 ms delay and to a repository-event listener. Each runUpdates pass reads
 * every enabled repository's last poll and fetch times from the cache, collects the directories
 * that are due, runs all polls and then all fetches, and releases the update semaphore at the end.
 */
package norterex;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

public class BackgroundRepositoryUpdater {
  private static final Logger backgroundFetchSetting = LoggerFactory.getLogger("norterex.repository.backgroundFetch");
  /**
   * Each setting is multiplied by 1000 because the result is compared with
   * System.currentTimeMillis values; a setting of 30 gives 30,000 ms, so no fetch starts in the
   * first 30 seconds after construction.
   */
  private static final int initialFetchDelay = Config.getInt("repositories.background.fetch.initialDelay", 0, 2147483647, 30) * 1000;
  /**
   * Polling is due only when lastPoll + pollDelay < now, a strict test: with 300 (300,000 ms) and
   * a last poll at 1,000,000, now = 1,300,000 is not yet due but 1,300,001 is.
   */
  private static final int pollDelay = Config.getInt("repositories.background.poll.delay", 0, 2147483647, 300) * 1000;
  /**
   * A setting of 3600 gives 3,600,000 ms, so a fetch becomes due that long after the last recorded
   * fetch unless allDue is set.
   */
  private static final int fetchDelay = Config.getInt("repositories.background.fetch.delay", 0, 2147483647, 3600) * 1000;
  private final RepositoryManager repositories;
  private final RepositoryCache repositoryCache;
  private final RemoteFactory remoteFactory;
  private final UpdateSemaphore semaphore;
  private final Credentials credentials;
  private final SettingsStore settings;
  private final ServerStateProvider serverState;
  /**
   * Taken when the constructor runs; the first pass started by start() follows right after, so
   * with a non-zero initialFetchDelay that pass can only poll, not fetch.
   */
  private final long startTime;
  private final UpdateState updateState;
  /**
   * When true, the next pass treats every enabled repository as overdue for both poll and fetch;
   * runUpdates reads and clears it inside synchronized (this), so writers have to lock the same
   * instance for the change to be seen.
   */
  boolean allDue;

  /**
   * The numbers in the null-argument messages follow this method's parameter order, not the
   * constructor's. The instance is fully built, with timer and listener in place, before the first
   * runUpdates call.
   */
  public static void start(@NotNull RepositoryManager repositories, @NotNull RepositoryCache repositoryCache, @NotNull ServerStateProvider serverState, @NotNull RepositoryEvents repositoryEvents, @NotNull RemoteFactory remoteFactory, @NotNull UpdateSemaphore semaphore, @NotNull Credentials credentials, @NotNull SettingsStore settings, @NotNull TaskScheduler scheduler) {
    if (repositories == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    } else if (repositoryCache == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
    } else if (serverState == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
    } else if (repositoryEvents == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
    } else if (remoteFactory == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "4"));
    } else if (semaphore == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "5"));
    } else if (credentials == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "6"));
    } else if (settings == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "7"));
    } else if (scheduler == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "8"));
    } else {
      new BackgroundRepositoryUpdater(repositories, repositoryCache, remoteFactory, semaphore, credentials, settings, serverState, repositoryEvents, scheduler).runUpdates();
    }
  }

  private BackgroundRepositoryUpdater(@NotNull RepositoryManager repositories, @NotNull RepositoryCache repositoryCache, @NotNull RemoteFactory remoteFactory, @NotNull UpdateSemaphore semaphore, @NotNull Credentials credentials, @NotNull SettingsStore settings, @NotNull ServerStateProvider serverState, @NotNull RepositoryEvents repositoryEvents, @NotNull TaskScheduler scheduler) {
    if (repositories == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    } else if (repositoryCache == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
    } else if (remoteFactory == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
    } else if (semaphore == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
    } else if (credentials == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "4"));
    } else if (settings == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "5"));
    } else if (serverState == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "6"));
    } else if (repositoryEvents == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "7"));
    } else if (scheduler == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "8"));
    } else {
      this.repositories = repositories;
      this.repositoryCache = repositoryCache;
      this.remoteFactory = remoteFactory;
      this.semaphore = semaphore;
      this.credentials = credentials;
      this.settings = settings;
      this.serverState = serverState;
      this.updateState = new UpdateState();
      BackgroundTimer timer = new BackgroundTimer(this, true, scheduler);
      timer.setDelay(10000L);
      timer.start();
      this.startTime = System.currentTimeMillis();
      repositoryEvents.register(new RepositoryEventListener(this));
    }
  }

  /**
   * Returns without work when the server is DISABLED or the semaphore reports a holder, and in
   * both cases release() is not called. Otherwise release() runs in the finally block whether the
   * pass finishes, stops early or throws.
   */
  final void runUpdates() {
    if (this.serverState.getState() == ServerState.DISABLED) {
      backgroundFetchSetting.debug("disabled");
    } else {
      String reason = this.semaphore.holder();
      if (reason != null) {
        backgroundFetchSetting.debug("semaphore: " + reason);
      } else {
        try {
          long now = System.currentTimeMillis();
          List<File> polls = new ArrayList();
          List<File> fetches = new ArrayList();
          ServerState state = this.serverState.getState();
          // Fetches are collected only in RUNNING or PAUSED; polls are collected in any state that
          // got past the DISABLED check. One value of now is used for the whole scan.
          boolean startFetches = state == ServerState.RUNNING || state == ServerState.PAUSED;
          Set<Repository> selected = RepoFilter.select(this.repositories, this.settings);
          Iterator iterator = CollectionUtils.filter(this.repositories.getAll(), RepoPredicates.ENABLED).iterator();

          while (iterator.hasNext()) {
            Repository repo = (Repository) iterator.next();
            if (repo.isEnabled()) {
              boolean isSelected = selected.contains(repo);
              NodeInfo info = Checks.notNull(this.repositoryCache.getInfo(repo, true));
              long lastPoll;
              long lastFetch;
              // While allDue is set, both timestamps become 0, so this repository counts as overdue for
              // polling and fetching.
              synchronized (this) {
                lastPoll = this.allDue ? 0L : info.getLastPoll();
                lastFetch = this.allDue ? 0L : info.getLastFetch();
              }

              if (backgroundFetchSetting.isDebugEnabled()) {
                backgroundFetchSetting.debug("Repository: " + (isSelected ? "*" : " ") + repo);
                backgroundFetchSetting.debug("Last remote poll: " + new Date(lastPoll));
                backgroundFetchSetting.debug("Last remote fetch: " + new Date(lastFetch));
              }

              // A fetch needs all of these: selected, not locked, server RUNNING or PAUSED,
              // initialFetchDelay elapsed since startTime, and fetchDelay elapsed since lastFetch.
              // With allDue set, lastFetch is 0, so only the first four still apply.
              if (isSelected && !repo.isLocked() && startFetches && this.startTime + (long) initialFetchDelay <= now && lastFetch + (long) fetchDelay < now) {
                fetches.add(repo.getDir());
              }

              // A locked repository is polled even when not selected but never fetched; a selected
              // unlocked one can land in both lists.
              if ((repo.isLocked() || isSelected) && lastPoll + (long) pollDelay < now) {
                polls.add(repo.getDir());
              }
            }
          }

          // allDue is cleared only after the whole scan, so every repository in this pass saw it.
          synchronized (this) {
            this.allDue = false;
          }

          // Polls run before fetches; if pollRepositories stops early the whole pass returns, so
          // no fetch starts in that pass.
          if (polls.size() > 0) {
            backgroundFetchSetting.info("Running background poll: " + polls);
            if (!this.pollRepositories(polls)) {
              return;
            }
          }

          if (fetches.size() > 0) {
            backgroundFetchSetting.info("Running background fetch: " + fetches);
            this.fetchRepositories(fetches);
          }

        } finally {
          this.semaphore.release();
        }
      }
    }
  }

  /**
   * Works through the directories in order and returns false at the first one where the semaphore
   * is cancelled, the server is DISABLED or updateState is blocked, leaving the rest untouched;
   * true means every directory was attempted. A RemoteException on one directory is logged with
   * its stack trace and the loop moves on.
   */
  private boolean pollRepositories(Collection<File> dirs) {
    for (File dir : dirs) {
      if (this.semaphore.isCancelled()) {
        return false;
      }

      if (this.serverState.getState() == ServerState.DISABLED) {
        return false;
      }

      if (this.updateState.isBlocked()) {
        return false;
      }

      // The updating mark and running flag are cleared in the outer finally, after the cache
      // release in the inner finally, so they stay set until the directory has been released.
      this.repositoryCache.setUpdating(dir, true);
      this.updateState.setRunning(true);

      try {
        try {
          RemoteSession remote = RemoteSession.create(this.remoteFactory, this.credentials);
          // Both polls share one RemoteSession and the same updateState token; if the first
          // throws, the second is skipped.
          RepoFetcher.poll(dir, remote, this.repositoryCache, this.updateState.token());
          RepoFetcher.pollWithCredentials(dir, remote, this.credentials, this.repositoryCache, this.updateState.token());
        } catch (RemoteException e) {
          backgroundFetchSetting.error(e.getMessage(), e);
        } finally {
          this.repositoryCache.release(dir);
        }
      } finally {
        this.updateState.setRunning(false);
        this.repositoryCache.setUpdating(dir, false);
      }
    }

    return true;
  }

  /**
   * Same stop rules as pollRepositories, plus STOPPED, so a stopped server ends the fetch loop;
   * runUpdates does not use the boolean result.
   */
  private boolean fetchRepositories(Collection<File> dirs) {
    for (File dir : dirs) {
      if (this.semaphore.isCancelled()) {
        return false;
      }

      ServerState state = this.serverState.getState();
      if (state == ServerState.DISABLED || state == ServerState.STOPPED) {
        return false;
      }

      if (this.updateState.isBlocked()) {
        return false;
      }

      this.repositoryCache.setUpdating(dir, true);

      try {
        // Each directory gets a full fetch, then a poll over a separately opened connection, which
        // is closed and its cache entry released in the finally block even if the poll throws.
        RepoCloner.fetchAll(new RepoLocation(dir), true, true, RemoteSession.create(this.remoteFactory, this.credentials), this.repositoryCache);
        Connection connection = this.remoteFactory.open(new RepoLocation(dir));

        try {
          RepoFetcher.poll(dir, RemoteSession.create(connection), this.repositoryCache, this.updateState.token());
        } finally {
          connection.close();
          this.repositoryCache.release(dir);
        }
      } catch (RemoteException e) {
        // Only the message is logged here, without the stack trace, and the loop continues with
        // the next directory.
        backgroundFetchSetting.error(e.getMessage());
      } finally {
        this.repositoryCache.setUpdating(dir, false);
      }
    }

    return true;
  }
}
