/*
 * An action run on a repository location, with an enabled state and change listeners.
 */
package norterex;

import com.syntevo.common.gui.ChangeListener;

public interface ReviewAction {

    void execute(RepoLocation location);

    boolean isEnabled();

    void addListener(ChangeListener l);
}
