/*
 * Reads the background repository state from settings, defaulting to running.
 */
package norterex;

import java.util.Locale;

public final class ServerStateProvider {
    private final SettingsStore settings;

    public ServerStateProvider(SettingsStore settings) {
        this.settings = settings;
    }

    public ServerState getState() {
        try {
            // ROOT locale makes e.g. paused map to PAUSED everywhere; an unknown value throws and
            // yields DISABLED.
            return ServerState.valueOf(settings.get("repositories.background.state", "running").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return ServerState.DISABLED;
        }
    }
}
