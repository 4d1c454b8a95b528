// Stand-in for the outside GUI library's layered icon (com.syntevo.common.gui.LayeredIcon); own code.
package com.syntevo.common.gui;

import java.util.ArrayList;
import java.util.List;

import com.syntevo.q.gui.Icon;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

/** A base icon with layers drawn over it at an offset. */
public final class LayeredIcon extends Icon {
    private final Icon base;
    private final int x;
    private final int y;
    private final List<IconLayer> layers = new ArrayList<>();

    private LayeredIcon(Icon base, int x, int y) {
        super(base.getName());
        this.base = base;
        this.x = x;
        this.y = y;
    }

    public static LayeredIcon create(Icon base, int x, int y) {
        return new LayeredIcon(base, x, y);
    }

    public IconLayer addLayer() {
        IconLayer layer = new IconLayer();
        layers.add(layer);
        return layer;
    }

    @Override
    public Image getImage(Device device) {
        Image image = new Image(device, 16, 16);
        GC gc = new GC(image);
        gc.drawImage(base.getImage(device), 0, 0);
        for (IconLayer layer : layers) {
            if (layer.visible && layer.icon != null) {
                gc.drawImage(layer.icon.getImage(device), x, y);
            }
        }
        gc.dispose();
        Image previous = images.put(device, image);
        if (previous != null) {
            previous.dispose();
        }
        return image;
    }
}
