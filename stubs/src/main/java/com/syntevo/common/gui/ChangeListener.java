// Stand-in for the outside GUI library's change listener (com.syntevo.common.gui.ChangeListener); own code.
package com.syntevo.common.gui;

public interface ChangeListener<T> {
    void onChange(T value);
}
