// Stand-in for the game: only what this mod calls.
package net.minecraft.core.dispenser;

import net.minecraft.server.level.ServerLevel;

/**
 * The game's record also holds pos, state and blockEntity.
 */
public record BlockSource(ServerLevel level) {
}
