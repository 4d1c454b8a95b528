package norterex;

/** A change of the repositories list makes the updater's next scan treat every repository as due. */
public final class RepositoryEventListener {
    private final BackgroundRepositoryUpdater updater;

    public RepositoryEventListener(BackgroundRepositoryUpdater updater) {
        this.updater = updater;
    }

    public void repositoriesChanged() {
        synchronized (updater) {
            updater.allDue = true;
        }
    }
}
