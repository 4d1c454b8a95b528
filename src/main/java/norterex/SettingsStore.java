/*
 * Loads a properties file once at construction and answers lookups from memory; every put writes
 * the whole file back. getMergeOptions and getDefaults return views sharing the same file and
 * Properties object with a longer key prefix, so their writes show up in the parent.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Settings kept in one properties file; a view with a key prefix shares its file.
 */
public final class SettingsStore {

    private final File file;
    private final Properties properties;
    private final String prefix;

    public SettingsStore(File file) {
        this(file, new Properties(), "");
        // A missing file leaves the settings empty until the first put creates it.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                throw new IoRuntimeException(e);
            }
        }
    }

    private SettingsStore(File file, Properties properties, String prefix) {
        this.file = file;
        this.properties = properties;
        this.prefix = prefix;
    }

    public String get(String key, String def) {
        return properties.getProperty(prefix + key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        String value = get(key, null);
        // Any value other than true, ignoring case and surrounding spaces, reads as false.
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    public void put(String key, String value) {
        // Locking the shared Properties serializes writes from all views of the file.
        synchronized (properties) {
            properties.setProperty(prefix + key, value);
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                properties.store(out, null);
            } catch (IOException e) {
                throw new IoRuntimeException(e);
            }
        }
    }

    public boolean isEnabled() {
        return getBoolean("review.enabled", true);
    }

    public SettingsStore getMergeOptions() {
        // From the root view, e.g. key ff becomes review.integrate.merge.ff.
        return new SettingsStore(file, properties, prefix + "review.integrate.merge.");
    }

    public SettingsStore getDefaults() {
        return new SettingsStore(file, properties, prefix + "review.integrate.default.");
    }
}
