package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/** Test helpers: repositories in temp folders, and the SWT event loop. */
final class TestRepos {
    private TestRepos() {
    }

    /** A new repository with user config and one commit of {@code README}; branch {@code main}. */
    static Git init(File dir) throws Exception {
        Git git = Git.init().setDirectory(dir).setInitialBranch("main").call();
        StoredConfig config = git.getRepository().getConfig();
        config.setString("user", null, "name", "Tester");
        config.setString("user", null, "email", "tester@example.com");
        config.save();
        commit(git, "README", "readme\n", "Initial commit");
        return git;
    }

    /** A bare repository cloned from {@code source}, set up as {@code source}'s remote {@code origin}. */
    static File bareOrigin(Git source, File dir) throws Exception {
        Git.cloneRepository().setURI(source.getRepository().getDirectory().toURI().toString())
                .setDirectory(dir).setBare(true).call().close();
        StoredConfig config = source.getRepository().getConfig();
        config.setString("remote", "origin", "url", dir.toURI().toString());
        config.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*");
        config.save();
        source.fetch().setRemote("origin").call();
        return dir;
    }

    /** A clone of {@code remote} with user config. */
    static Git cloneOf(File remote, File dir) throws Exception {
        Git git = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(dir).call();
        StoredConfig config = git.getRepository().getConfig();
        config.setString("user", null, "name", "Other");
        config.setString("user", null, "email", "other@example.com");
        config.save();
        return git;
    }

    static RevCommit commit(Git git, String file, String content, String message) throws Exception {
        write(git, file, content);
        git.add().addFilepattern(file).call();
        return git.commit().setMessage(message).call();
    }

    static void write(Git git, String file, String content) throws IOException {
        File f = new File(git.getRepository().getWorkTree(), file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the SWT event loop until {@code done} holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier done) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    /**
     * Closes the next native message box with Escape 300 ms after it is open (its open() is on the stack), as a user
     * who declines would; gives up after ten seconds.
     */
    static void closeNextDialog() {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 10_000;
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    if (e.getClassName().equals(MessageBox.class.getName()) && e.getMethodName().equals("open")) {
                        display.timerExec(300, () -> {
                            for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
                                Event key = new Event();
                                key.type = type;
                                key.keyCode = SWT.ESC;
                                display.post(key);
                            }
                        });
                        return;
                    }
                }
                if (System.currentTimeMillis() < end) {
                    display.timerExec(100, this);
                }
            }
        });
    }

    private static final Set<Shell> CLAIMED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Runs {@code action} on the next shell (one of the program's own dialogs) that opens, once it has
     * finished opening; gives up after ten seconds.
     */
    static void onNextDialog(Consumer<Shell> action) {
        Display display = Display.getDefault();
        List<Shell> before = Arrays.asList(display.getShells());
        long end = System.currentTimeMillis() + 10_000;
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (!before.contains(shell) && shell.isVisible() && CLAIMED.add(shell)) {
                        display.timerExec(300, () -> {
                            if (!shell.isDisposed()) {
                                action.accept(shell);
                            }
                        });
                        return;
                    }
                }
                if (System.currentTimeMillis() < end) {
                    display.timerExec(100, this);
                }
            }
        });
    }
}
