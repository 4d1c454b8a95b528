// Stand-in for the outside GUI library's listener list (com.syntevo.q.gui.ModelListenerList); own code.
package com.syntevo.q.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.syntevo.common.gui.ChangeListener;

public final class ModelListenerList {
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    public void add(ChangeListener listener) {
        listeners.add(listener);
    }

    public void remove(ChangeListener listener) {
        listeners.remove(listener);
    }

    /** Notifies every listener on the calling thread. */
    @SuppressWarnings("unchecked")
    public void fireChanged(Object value) {
        for (ChangeListener l : listeners) {
            l.onChange(value);
        }
    }
}
