package norterex;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The content of a review database entry: its text and its string properties.
 */
public final class CommentContent {
    private final String text;
    private final Map<String, String> properties;

    CommentContent(String text, Map<String, String> properties) {
        this.text = text;
        this.properties = Collections.unmodifiableMap(properties);
    }

    public String getText() {
        return text;
    }

    @Nullable
    public String get(String key) {
        return properties.get(key);
    }

    Map<String, String> toMap() {
        return properties;
    }
}
