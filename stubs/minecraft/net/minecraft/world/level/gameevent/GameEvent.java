// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public class GameEvent {
    /**
     * Null here, not a registered event.
     */
    public static final Holder<GameEvent> NOTE_BLOCK_PLAY = null;

    public int notificationRadius() {
        return 0;
    }

    public static final class Context {
    }
}
