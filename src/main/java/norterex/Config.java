/*
 * Reads settings from system properties: integers are clamped to a range, and booleans fall back
 * to a default when unset.
 */
package norterex;

/**
 * Settings read from system properties.
 */
public final class Config {

    private Config() {
    }

    public static int getInt(String key, int min, int max, int def) {
        try {
            // An unset property becomes "", which fails to parse and gives def; a parsed value is
            // clamped, so "500" with max 100 gives 100; def itself is not clamped.
            return Math.max(min, Math.min(max, Integer.parseInt(System.getProperty(key, "").trim())));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        // Any value other than "true", ignoring case, reads as false.
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }
}
