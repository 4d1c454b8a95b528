/*
 * Tests the background updater's poll and fetch passes against a bare remote that another clone
 * has pushed one commit to. The updater's start method is called by reflection on a copy of the
 * updater classes loaded while the delay properties are zero. The first test runs a pass per state
 * setting; node info, the tracking ref and branch info show whether it only polled or also
 * fetched. The second shows which repositories a pass touches, depending on the state setting, the
 * semaphore, the exclude list and the flag each repository was added with.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The background updater against a local bare remote. */
class ReposUpdaterTest {
    private static final Method START;
    private static final Object EVENTS;

    static {
        System.setProperty("repositories.background.poll.delay", "0");
        System.setProperty("repositories.background.fetch.delay", "0");
        System.setProperty("repositories.background.fetch.initialDelay", "0");
        // The updater reads the delays once, when its class loads (as at a program start); a test
        // that opened the window may have loaded it already, so the updater (and the types that
        // name it) are loaded afresh here.
        URL classes = BackgroundRepositoryUpdater.class.getProtectionDomain().getCodeSource().getLocation();
        // Child-first only for the names the pattern matches; all else goes to the test's loader,
        // so those classes get new static state while sharing types such as RepositoryManager with
        // the test.
        ClassLoader fresh = new URLClassLoader(new URL[] {classes}, ReposUpdaterTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // \b lets nested classes through: norterex.BackgroundRepositoryUpdater$1 matches
                // because $ is not a word character, while norterex.RepositoryEventsX does not.
                if (!name.matches("norterex\\.(BackgroundRepositoryUpdater|BackgroundTimer|RepositoryEvent(s|Listener))\\b.*")) {
                    return super.loadClass(name, resolve);
                }
                // Looks for an earlier definition under the class-loading lock, so each matching
                // class is defined once by this loader even when requested twice.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        try {
            Class<?> events = fresh.loadClass("norterex.RepositoryEvents");
            // Must be an instance of the freshly loaded RepositoryEvents, because start is looked
            // up with that class as a parameter type, which differs from the test's own
            // RepositoryEvents.
            EVENTS = events.getConstructor().newInstance();
            START = fresh.loadClass("norterex.BackgroundRepositoryUpdater").getMethod("start", RepositoryManager.class, RepositoryCache.class,
                    ServerStateProvider.class, events, RemoteFactory.class, UpdateSemaphore.class, Credentials.class, SettingsStore.class, TaskScheduler.class);
            Class.forName("norterex.BackgroundRepositoryUpdater", true, fresh); // reads the delays; windows of later tests keep the defaults
            for (String key : new String[] {"poll.delay", "fetch.delay", "fetch.initialDelay"}) {
                System.clearProperty("repositories.background." + key);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails class initialization, so every test here errors.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Settings key for the updater's state; tests set stopped, running or disabled before a pass.
     */
    private static final String STATE = "repositories.background.state";

    @TempDir
    File tmp;

    private final RepositoryCache cache = new RepositoryCache();
    private final UpdateSemaphore semaphore = new UpdateSemaphore();
    private final TaskScheduler scheduler = new TaskScheduler("test updates");
    private SettingsStore settings;
    private RepositoryManager repositories;
    private Git git;
    private File dir;
    private ObjectId pushed;

    /** Repository {@code a} tracking {@code origin/main}; another clone has pushed a commit since. */
    @BeforeEach
    void setUp() throws Exception {
        // A new settings file per test, so state and exclude keys never carry over.
        settings = new SettingsStore(new File(tmp, "repositories.properties"));
        repositories = new RepositoryManager(settings, new RepositoryEvents());
        dir = new File(tmp, "a");
        git = TestRepos.init(dir);
        File origin = TestRepos.bareOrigin(git, new File(tmp, "origin.git"));
        StoredConfig config = git.getRepository().getConfig();
        config.setString("branch", "main", "remote", "origin");
        config.setString("branch", "main", "merge", "refs/heads/main");
        config.save();
        // After this push origin's main is one commit ahead of a's origin/main, the single behind
        // commit both tests count on.
        try (Git other = TestRepos.cloneOf(origin, new File(tmp, "other"))) {
            pushed = TestRepos.commit(other, "b.txt", "b\n", "Pushed elsewhere").getId();
            other.push().call();
        }
    }

    @AfterEach
    void tearDown() {
        scheduler.dispose(); // the timer stops at its next tick
        git.close();
    }

    /** The updater's start runs one pass at once on this thread (the window's start: on its scheduler). */
    private void pass() throws Exception {
        // Static method, hence the null receiver; EVENTS is the fresh-loader instance the
        // reflected signature needs.
        START.invoke(null, repositories, cache, new ServerStateProvider(settings), EVENTS, new RemoteFactory(), semaphore, new Credentials(), settings, scheduler);
    }

    private ObjectId tracking() throws Exception {
        return git.getRepository().exactRef("refs/remotes/origin/main").getObjectId();
    }

    @Test
    void pollNoticesThePushAndFetchBringsItIn() throws Exception {
        Repository repo = repositories.add(dir, false);
        ObjectId before = tracking();
        settings.put(STATE, "stopped"); // polls only
        pass();
        NodeInfo info = cache.getInfo(repo, false);
        // The poll sees origin one ahead but fetches nothing: no fetch time, tracking unchanged,
        // and the row's behind side MODIFIED.
        assertEquals(1, info.getBehindCount());
        assertEquals(0, info.getLastFetch());
        assertEquals(before, tracking());
        assertEquals(SyncState.MODIFIED, RepositoryRow.read(repo, cache).getBehindState());

        settings.put(STATE, "running");
        pass();
        assertEquals(pushed, tracking());
        // info is the object read after the first pass, so these checks show the cache updated it
        // in place. The poll's behind count drops to 0 once tracking holds the pushed commit,
        // while branch info still lists the one commit main lacks.
        assertTrue(info.getLastFetch() > 0);
        assertEquals(0, info.getBehindCount());
        assertEquals(1, cache.getBranchInfo(RepositoryState.read(dir)).getBehind().size());
    }

    @Test
    void passIsGatedByStateSemaphoreExclusionAndLock() throws Exception {
        // Two repositories are added with the flag true and one with false; the exclude value
        // joins two paths with the platform path separator.
        Repository locked = repositories.add(dir, true);
        Repository lockedExcluded = repositories.add(new File(tmp, "other"), true);
        Repository excluded = repositories.add(new File(tmp, "origin.git"), false);
        settings.put("repositories.background.exclude", lockedExcluded.getDir().getPath() + File.pathSeparator + excluded.getDir().getPath());

        settings.put(STATE, "disabled");
        pass();
        // Disabled: the pass records nothing for the repository.
        assertNull(cache.getInfo(locked, false));

        settings.put(STATE, "running");
        // With running set and the semaphore free, this pass still leaves no info; the semaphore
        // is released after it, and the next pass does the work.
        assertNull(semaphore.holder());
        pass();
        assertNull(cache.getInfo(locked, false));
        semaphore.release();

        ObjectId before = tracking();
        pass();
        // Added with true: polled and found one behind, but not fetched even though the state is
        // running.
        assertTrue(cache.getInfo(locked, false).getLastPoll() > 0);
        assertEquals(1, cache.getInfo(locked, false).getBehindCount());
        assertEquals(0, cache.getInfo(locked, false).getLastFetch());
        assertEquals(before, tracking());
        // The excluded repository added with true is still polled, while the one added with false
        // gets neither poll nor fetch.
        assertTrue(cache.getInfo(lockedExcluded, false).getLastPoll() > 0);
        assertEquals(0, cache.getInfo(excluded, false).getLastPoll());
        assertEquals(0, cache.getInfo(excluded, false).getLastFetch());
    }
}
