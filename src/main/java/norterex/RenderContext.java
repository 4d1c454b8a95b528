package norterex;

/** What list and detail renderers need: the date formats. */
final class RenderContext {
    private final Formats formats;

    RenderContext(Formats formats) {
        this.formats = formats;
    }

    Formats getFormats() {
        return formats;
    }
}
