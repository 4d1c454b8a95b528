package norterex;

import org.eclipse.swt.widgets.Control;

/** A panel shown as one tab of the window. */
public interface SwitchablePanel
{
	Control getControl();
}
