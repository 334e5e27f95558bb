/*
 * Declares the one server-only setting, the physics substep count, a whole number from 1 to 10
 * defaulting to 2, and builds it into the OPTIONS file that Engine.init loads.
 */
package dev.samp.sampphysics;

import dev.samp.sampphysics.api.SettingsFile;

/**
 * Options used only by the server.
 */
public final class ServerOptions {

    public static final SettingsFile.WholeNumberSetting PHYSICS_SUBSTEPS;

    public static final SettingsFile OPTIONS;

    static {
        var options = new SettingsFile.Builder();

        PHYSICS_SUBSTEPS = options
                .explain(
                    "How many times the physics simulation is stepped in every second. " +
                    "Higher values will be significantly more performance intensive, " +
                    "but will have higher accuracy."
                )
                .addRange("pod_substeps_per_tick", 2, 1, 10);

        // Built after the setting is added, so the file holds it.
        OPTIONS = options.build();
    }
}
