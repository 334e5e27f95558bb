package dev.samp.sampphysics.world;

import dev.samp.sampphysics.pod.Pod;

import net.minecraft.world.level.ClipContext;

import org.jetbrains.annotations.Nullable;

/**
 * How one clip skips a pod or the world, carried on the clip context
 */
public record ClipRules(@Nullable Pod skipped, boolean worldSkipped, boolean zoneOnly) {
    /**
     * Skips no pod, keeps the world and is not limited to a zone.
     */
    public static final ClipRules PLAIN = new ClipRules(null, false, false);

    /**
     * The same rules, limited to the inside of a pod's zone
     */
    public ClipRules insideZoneOnly() {
        // Records are immutable; each of these methods returns a new set of rules.
        return new ClipRules(this.skipped, this.worldSkipped, true);
    }

    /**
     * The clip context must implement ClipRulesHolder, or this cast throws.
     */
    public static ClipRules of(final ClipContext clip) {
        return ((ClipRulesHolder) clip).sampphysics$rules();
    }

    public static void set(final ClipContext clip, final ClipRules rules) {
        ((ClipRulesHolder) clip).sampphysics$setRules(rules);
    }

    /**
     * The same rules, with the given pod skipped
     */
    public ClipRules skipping(@Nullable final Pod pod) {
        // Passing null clears the skipped pod.
        return new ClipRules(pod, this.worldSkipped, this.zoneOnly);
    }

    public ClipRules withoutWorld() {
        return new ClipRules(this.skipped, true, this.zoneOnly);
    }
}
