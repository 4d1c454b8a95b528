/*
 * Lets a user sync a shared review database by queuing a SyncTask on the executor's queue under
 * the label "Sync Review Database". The task runs later and fires change events to the listeners
 * held here, once as it starts and once when it ends. Listeners join through addListener, and the
 * action is enabled only while the database reports itself as shared.
 */
package norterex;

import com.syntevo.common.gui.ChangeListener;
import com.syntevo.q.gui.ModelListenerList;

/**
 * An action, which synchronizes the review database with its remotes.
 */
public class DatabaseSyncAction implements ReviewAction {
  /**
   * Package-private so SyncTask can fire change events on this list while holding a lock on this
   * action.
   */
  final ModelListenerList listeners;
  private final ReviewDatabase database;
  private final ActionExecutor syncContext;


  /**
   * Create a new DatabaseSyncAction for the given database.
   *
   *
   * @param reviewDatabase the database
   */
	public DatabaseSyncAction(ReviewDatabase reviewDatabase, ActionExecutor syncContext) {
		if (reviewDatabase == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		if (syncContext == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
		listeners = new ModelListenerList();
		database = reviewDatabase;
		this.syncContext = syncContext;
	}

	/** {@inheritDoc} */
  @Override
  public void execute(RepoLocation actionContext) {
		if (actionContext == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		// Only queues the work and returns, so the fetch and push happen later in SyncTask and not
		// on the caller's thread.
		syncContext.getQueue().submit(new SyncTask(DatabaseSyncAction.this, actionContext), new ActionLabel("Sync Review Database"));
	}

  /** {@inheritDoc} */
  @Override
  public boolean isEnabled() {
		// The database is read only here; the sync itself builds its own ReviewDatabase from the
		// task's connection.
		return database.isShared();
  }

	/** {@inheritDoc} */
	@Override
	public void addListener(ChangeListener l) {
		if (l == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		listeners.add(l);
	}

}
