package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.EngineOptions;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.UUID;

/** When each player can punch again. */
public final class PunchTimer {
    /**
     * Players never seen read as ready at tick 0, since fastutil's default return is 0. Entries
     * are never removed.
     */
    private final Object2LongMap<UUID> readyAt = new Object2LongOpenHashMap<>();
    private long ticks;

    /**
     * @param fromWeapon the wanted wait in ticks
     * @return true if the puncher was waiting long enough and can make the punch
     */
    public boolean start(UUID puncher, int fromWeapon) {
        // A player whose ready tick equals the current tick may punch.
        if (readyAt.getLong(puncher) > ticks) return false;
        // The wait is the larger of the configured minimum and the weapon wait: with 10 and 6, the
        // next punch comes 10 ticks later.
        readyAt.put(puncher, ticks + Math.max(
            EngineOptions.PUNCH_COOLDOWN_TICKS.asWholeNumber(),
            fromWeapon
        ));
        return true;
    }

    /**
     * Waits only elapse while this is called.
     */
    public void tick() { ticks++; }
}
