/*
 * Shows a set of remotes, sorted by name, in a single-selection list and records which one the
 * user picks. OK is enabled only while a row is selected. Both the selection listener and
 * focusInitial recheck this. saveState stores the remote at the selected index, readable through
 * getSelected.
 */
package norterex;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick one remote of a set.
 */
public final class RemoteSelectionDialog extends AbstractDialog {

    private final List<RepositoryRef> remotes;
    private org.eclipse.swt.widgets.List list;
    private RepositoryRef selected;

    public RemoteSelectionDialog(Set remotes, Shell parent, String title, String message, TaskListener listener) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE, parent, title, message);
        // The list is filled in this same order, so list index i is remotes.get(i).
        this.remotes = CollectionUtils.sorted((Set<RepositoryRef>) remotes, (a, b) -> a.getName().compareTo(b.getName()));
    }

    @Override
    protected Control createControl(Composite parent) {
        list = new org.eclipse.swt.widgets.List(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        for (RepositoryRef remote : remotes) {
            list.add(remote.getName());
        }
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Enables OK only while a row is selected; getSelectionIndex returns -1 when none is.
        list.addListener(SWT.Selection, e -> getOkButton().setEnabled(list.getSelectionIndex() >= 0));
        return list;
    }

    @Override
    protected void focusInitial() {
        getOkButton().setEnabled(list.getSelectionIndex() >= 0);
        list.setFocus();
    }

    @Override
    protected void saveState() {
        // Relies on the list and remotes sharing one order; an index of -1 here would throw.
        selected = remotes.get(list.getSelectionIndex());
        super.saveState();
    }

    public RepositoryRef getSelected() {
        return selected;
    }
}
