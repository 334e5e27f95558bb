// Stand-in for Fabric API: command registration, called in registration order.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(all -> (dispatcher, context, dedicated) -> {
        for (CommandRegistrationCallback listener : all) {
            listener.register(dispatcher, context, dedicated);
        }
    });

    /** {@code dedicated}: true on a dedicated server. */
    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, boolean dedicated);
}
