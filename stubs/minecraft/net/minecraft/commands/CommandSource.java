// Stand-in for the game: where a command source's replies go; a host sets its own.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    CommandSource NULL = message -> {
    };

    void sendSystemMessage(Component message);
}
