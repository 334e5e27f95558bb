// Stand-in for the game: only what this mod calls.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

public class ChannelAccess {
    public static class ChannelHandle {
        /**
         * Drops the task; the game runs it against the channel on the sound thread while the
         * channel still exists.
         */
        public void execute(Consumer<Channel> task) {
        }
    }
}
