package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;

/**
 * Runs every field's validator when a field changes (a validator may check several fields); OK is
 * enabled while there is no error.
 */
public final class Binder {
    private final AbstractDialog dialog;
    private final Map<InputField, InputValidator> validators = new LinkedHashMap<>();
    private final Map<Object, String> errors = new LinkedHashMap<>();

    Binder(AbstractDialog dialog) {
        this.dialog = dialog;
    }

    public void register(InputField field, InputValidator validator) {
        validators.put(field, validator);
        errors.put(field, null);
        Listener listener = e -> validateAll();
        field.getControl().addListener(SWT.Modify, listener);
        field.getControl().addListener(SWT.Selection, listener);
    }

    private void check(InputField field) {
        String error = null;
        try {
            validators.get(field).validate(field);
        } catch (ValidationException e) {
            error = e.getMessage() == null ? "" : e.getMessage();
        }
        if (field.getHint() != null) {
            field.getHint().setText(error == null ? "" : error);
        }
        report(field, error);
    }

    void validateAll() {
        for (InputField field : validators.keySet()) {
            check(field);
        }
    }

    /** Sets or clears (null) the error of key; shows the first error message and enables OK iff none. */
    void report(Object key, String error) {
        errors.put(key, error);
        boolean valid = true;
        String shown = null;
        for (String e : errors.values()) {
            if (e != null) {
                valid = false;
                if (shown == null && !e.isEmpty()) {
                    shown = e;
                }
            }
        }
        dialog.showStatus(shown);
        dialog.getOkButton().setEnabled(valid);
    }

    InputField firstField() {
        return validators.isEmpty() ? null : validators.keySet().iterator().next();
    }
}
