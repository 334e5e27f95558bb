/*
 * Gives every Level, client and server alike, its own LevelState, made when the level is
 * constructed and exposed through LevelStateHolder.
 */
package dev.samp.sampphysics.hooks.zone;

import dev.samp.sampphysics.world.LevelState;
import dev.samp.sampphysics.world.LevelStateHolder;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Attaches a per-level state object to every level. */
@Mixin(Level.class)
public abstract class LevelStateOnLevel implements LevelStateHolder {
    /**
     * final: one instance for the level's whole life.
     */
    @Unique
    private final LevelState sampphysics$state = new LevelState();

    @Override
    public LevelState sampphysics$state() {
        return sampphysics$state;
    }
}
