/*
 * Records one pod's hold on a chunk column: which pod, the chunk ticket added for it, and the game
 * tick it was last used. Identity rests on the pod key alone, so a set keeps one hold per pod.
 */
package dev.samp.sampphysics.parked;

import java.util.UUID;

import net.minecraft.server.level.Ticket;

public final class ColumnHold {
    private final UUID podKey;
    private final Ticket vanillaTicket;
    private long lastUsedTick;

    public ColumnHold(final UUID podKey, final long lastUsedTick, final Ticket vanillaTicket) {
        this.podKey = podKey;
        this.lastUsedTick = lastUsedTick;
        this.vanillaTicket = vanillaTicket;
    }

    /**
     * Tick and ticket are ignored, so a probe built with any tick finds the stored hold.
     */
    @Override
    public boolean equals(final Object other) {
        return other instanceof final ColumnHold hold && this.podKey.equals(hold.podKey);
    }

    public Ticket getVanillaTicket() {
        return this.vanillaTicket;
    }

    @Override
    public int hashCode() {
        return this.podKey.hashCode();
    }

    public long lastUsedTick() {
        return this.lastUsedTick;
    }

    public void setLastUsedTick(final long lastUsedTick) {
        this.lastUsedTick = lastUsedTick;
    }
}
