/*
 * Declares the one client-only setting, the interpolation delay in ticks (default 2, no lower than
 * 0), and builds it into the OPTIONS settings file.
 */
package dev.samp.sampphysics;

import dev.samp.sampphysics.api.SettingsFile;

/**
 * Options used only by the client.
 */
public final class ClientOptions {

    public static final SettingsFile.NumberSetting SNAPSHOT_DELAY;
    public static final SettingsFile OPTIONS;

    private ClientOptions() {}

    static {
        var options = new SettingsFile.Builder();

        SNAPSHOT_DELAY = options
                .explain("Client interpolation delay in ticks")
                .addRange("interpolation_delay", 2, 0, Double.MAX_VALUE);

        // Built only after the setting is added, so the file holds it.
        OPTIONS = options.build();
    }
}
