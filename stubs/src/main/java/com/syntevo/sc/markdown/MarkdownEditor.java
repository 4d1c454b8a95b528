// Stand-in for the outside markdown library's editor field (com.syntevo.sc.markdown.MarkdownEditor); own code.
package com.syntevo.sc.markdown;

import norterex.Binder;
import norterex.InputField;
import norterex.InputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** A labelled multi-line text field for markdown. */
public final class MarkdownEditor extends InputField {
    public Control createControl(Composite parent, String labelText) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        label = new Label(composite, SWT.NONE);
        label.setText(labelText + ":");
        control = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return composite;
    }

    public String getText() {
        return ((Text) control).getText();
    }

    public void addValidator(Binder binder, InputValidator validator) {
        binder.register(this, validator);
    }
}
