/*
 * Records a terrain section kept loaded, the game tick it was last used, and a pods collection
 * stored as given without a copy.
 */
package dev.samp.sampphysics.parked;

import dev.samp.sampphysics.pod.Pod;

import java.util.Collection;
import java.util.Objects;

import net.minecraft.core.SectionPos;

public final class HeldSection {
    private final SectionPos pos;
    private final Collection<Pod> podsInside;
    private long lastUsedTick;

    public HeldSection(final SectionPos pos, final long lastUsedTick,
            final Collection<Pod> podsInside) {
        this.pos = pos;
        this.lastUsedTick = lastUsedTick;
        this.podsInside = podsInside;
    }

    /**
     * Only the section position counts, and the other object must be exactly this class, not a
     * subclass.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        return obj != null && obj.getClass() == HeldSection.class && Objects.equals(pos,
                ((HeldSection) obj).pos);
    }

    @Override
    public int hashCode() {
        return 31 *
                (31 + Objects.hashCode(this.pos)) + Long.hashCode(this.lastUsedTick);
    }

    public long lastUsedTick() {
        return this.lastUsedTick;
    }

    public Collection<Pod> podsInside() {
        return this.podsInside;
    }

    public SectionPos pos() {
        return this.pos;
    }

    /**
     * Mutable so a held section can be marked used in place each step instead of being replaced.
     */
    public void setLastUsedTick(final long lastUsedTick) {
        this.lastUsedTick = lastUsedTick;
    }

    /**
     * All three fields are shown, and podsInside prints as null when none was given.
     */
    @Override
    public String toString() {
        return "HeldSection[" +
                "pos=" + this.pos + ", " +
                "lastUsedTick=" + this.lastUsedTick + ", " +
                "podsInside=" + this.podsInside + ']';
    }
}
