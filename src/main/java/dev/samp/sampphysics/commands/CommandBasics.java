/*
 * Holds the command exceptions shared across the pod commands and the lookup of the pod grid for a
 * command source's level. containerOrThrow turns a level without a grid into a translated failure,
 * so callers get a non-null grid or a chat message.
 */
package dev.samp.sampphysics.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public class CommandBasics {

    // shared exceptions

    private static final SimpleCommandExceptionType NO_POD_LIST = new SimpleCommandExceptionType(
            Component.translatable("commands.sampphysics.helper.missing_pod_container"));

    /**
     * Thrown when a selector resolves to an empty list, for example by PodArgument.onePodFrom.
     */
    public static final SimpleCommandExceptionType NO_PODS_MATCHED = new SimpleCommandExceptionType(
            Component.translatable("commands.sampphysics.fail.no_pods"));

    public static final SimpleCommandExceptionType NOT_IN_A_POD = new SimpleCommandExceptionType(
            Component.translatable("commands.sampphysics.fail.not_inside_pod"));


    // -------------------- source accessors --------------------

    /** The pods of the source's level, or a chat-friendly failure when that level has none. */
    public static ServerPodGrid containerOrThrow(CommandSourceStack asker) throws CommandSyntaxException {
        // PodGrid.forLevel can return null here, and then NO_POD_LIST is thrown.
        ServerPodGrid container = PodGrid.forLevel(asker.getLevel());
        if (container == null) {
            throw NO_POD_LIST.create();
        }
        return container;
    }


}
