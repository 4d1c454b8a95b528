/*
 * Carries whether the row being rendered is selected, for renderers picking their icons.
 */
package norterex;

public final class RenderState {
    private final boolean selected;

    public RenderState(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
