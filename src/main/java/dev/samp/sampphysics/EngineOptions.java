/*
 * Declares the engine's general settings and builds them into one settings file that Engine.init
 * loads. Each setting goes through a helper that attaches its note with explain and then adds it,
 * either as a switch or with a default and an allowed range. The static block adds every setting
 * before build(), so OPTIONS holds them all. The settings cover pod splitting, tracking range,
 * unloading, height limits, the speed kept on load, punching and save logging.
 */
package dev.samp.sampphysics;

import dev.samp.sampphysics.api.SettingsFile;

/**
 * The general options of the physics engine.
 */
public final class EngineOptions {

    public static final SettingsFile.OnOffSetting ALLOW_SPLITTING;
    public static final SettingsFile.WholeNumberSetting SPLIT_CHECK_STEPS;
    public static final SettingsFile.NumberSetting SYNC_RANGE;
    public static final SettingsFile.OnOffSetting KEEP_OCCUPIED_LOADED;
    public static final SettingsFile.NumberSetting LOWEST_ALLOWED_Y;
    public static final SettingsFile.NumberSetting HIGHEST_ALLOWED_Y;
    public static final SettingsFile.NumberSetting LOAD_SPEED_KEPT;

    public static final SettingsFile.NumberSetting PUNCH_FORCE;
    public static final SettingsFile.NumberSetting PUNCH_DOWN_FORCE;
    public static final SettingsFile.WholeNumberSetting PUNCH_COOLDOWN_TICKS;

    public static final SettingsFile.OnOffSetting LOG_SAVES;
    public static final SettingsFile.OnOffSetting DETAILED_SAVE_LOGS;

    public static final SettingsFile OPTIONS;

    /**
     * Passes doubles, so addRange returns a NumberSetting; whole passes ints and gets a
     * WholeNumberSetting from the int overload.
     */
    private static SettingsFile.NumberSetting decimal(
            SettingsFile.Builder options, String key, double byDefault, double lowest, double highest, String note) {
        return options.explain(note)
                .addRange(key, byDefault, lowest, highest);
    }

    /**
     * Adds an on/off setting with its note, given through explain first like the other helpers.
     */
    private static SettingsFile.OnOffSetting toggle(SettingsFile.Builder options, String key, boolean byDefault, String note) {
        return options.explain(note)
                .addSwitch(key, byDefault);
    }

    private static SettingsFile.WholeNumberSetting whole(
            SettingsFile.Builder options, String key, int byDefault, int lowest, int highest, String note) {
        return options.explain(note)
                .addRange(key, byDefault, lowest, highest);
    }

    static {
        var options = new SettingsFile.Builder();

        ALLOW_SPLITTING = toggle(options,
                "pod_splitting",
                true,
                "A pod breaks in two when its blocks stop touching"
        );

        // At least 1 block per tick; the upper limit is Integer.MAX_VALUE, so in effect there is
        // none.
        SPLIT_CHECK_STEPS = whole(options,
                "pod_splitting_depthmap_steps",
                200,
                1, Integer.MAX_VALUE,
                "How many blocks the split check may walk through each tick"
        );

        SYNC_RANGE = decimal(options,
                "pod_tracking_range",
                320,
                1, Double.MAX_VALUE,
                "How far away, in blocks, a player still gets told about a pod"
        );

        KEEP_OCCUPIED_LOADED = toggle(options,
                "pods_with_players_cannot_unload",
                true,
                "A pod with a player on it or inside it never unloads"
        );

        // Both height limits accept any value, infinities included.
        LOWEST_ALLOWED_Y = decimal(options,
                "pod_remove_min",
                -10_000,
                Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                "Pods that sink below this height are removed"
        );

        HIGHEST_ALLOWED_Y = decimal(options,
                "pod_remove_max",
                100_000,
                Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                "Pods that rise above this height are removed"
        );

        // A fraction kept between 0 and 1: with the default 0.9, a pod that had a speed of 10
        // comes back with 9.
        LOAD_SPEED_KEPT = decimal(options,
                "pod_velocity_retained_on_load",
                0.9,
                0.0, 1.0,
                "How much of its speed a pod keeps when it loads in again: 0.0 starts it at rest, 1.0 gives all of it back."
        );

        // Both punch multipliers may be 0 and have no upper limit.
        PUNCH_FORCE = decimal(options,
                "pod_punch_strength_multiplier",
                2.1,
                0.0, Double.POSITIVE_INFINITY,
                "Scales how hard a punch pushes a pod"
        );

        PUNCH_DOWN_FORCE = decimal(options,
                "pod_punch_downward_strength_multiplier",
                0.175,
                0.0, Double.POSITIVE_INFINITY,
                "Scales the downward part of a punch. Kept small, so punching something light under your feet cannot launch you"
        );

        // A value of 0 means no wait between punches.
        PUNCH_COOLDOWN_TICKS = whole(options,
                "pod_punch_cooldown_ticks",
                3,
                0, Integer.MAX_VALUE,
                "Ticks to wait between two punches"
        );

        LOG_SAVES = toggle(options,
                "pod_saving_log_message",
                true,
                "Write a log line each time the pods of a dimension are saved"
        );

        DETAILED_SAVE_LOGS = toggle(options,
                "detailed_save_logs",
                false,
                "Log every step of saving and parking pods. Only for hunting a bug, it fills the log fast."
        );

        // Built last, after every setting above has been added.
        OPTIONS = options.build();
    }
}
