package dev.samp.sampphysics.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/// The level the client currently shows.
///
public final class LocalLevel {
    private LocalLevel() {}

    /// The level the player's in, or `null` when there's none.
    public static Level get() {
        // Read on every call, so it follows level changes instead of holding one.
        return Minecraft.getInstance().level;
    }
}
