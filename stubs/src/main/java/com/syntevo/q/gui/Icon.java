// Stand-in for the outside GUI library's icon descriptor (com.syntevo.q.gui.Icon); own code, no art.
package com.syntevo.q.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;

/** A named icon; its image is a blank 16x16 placeholder, made once per device. */
public class Icon {
    private final String name;
    protected final Map<Device, Image> images = new HashMap<>();

    public Icon(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Image getImage(Device device) {
        return images.computeIfAbsent(device, d -> new Image(d, 16, 16));
    }
}
