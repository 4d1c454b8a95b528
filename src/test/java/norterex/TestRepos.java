package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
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

    /** Closes the next modal dialog (a message box too) with Escape, as a user who declines would. */
    static void closeNextDialog() {
        Display display = Display.getDefault();
        display.timerExec(700, () -> {
            for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
                Event e = new Event();
                e.type = type;
                e.keyCode = SWT.ESC;
                display.post(e);
            }
        });
    }

    /** Runs {@code action} on the next shell (one of the program's own dialogs) that opens. */
    static void onNextDialog(Consumer<Shell> action) {
        Display display = Display.getDefault();
        List<Shell> before = Arrays.asList(display.getShells());
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (!before.contains(shell) && shell.isVisible()) {
                        action.accept(shell);
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        });
    }
}
