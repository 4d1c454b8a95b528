package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** A part of a window. */
interface View {
    Control createControl(Composite parent);
}
