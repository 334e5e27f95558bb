// Stand-in for the game: only what this mod calls.
package net.minecraft.server.commands.data;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.List;
import net.minecraft.commands.arguments.NbtPathArgument;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public class DataCommands {
    private static final SimpleCommandExceptionType MULTIPLE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("commands.data.get.multiple",
                    "This argument accepts a single NBT value"));

    protected DataCommands() {
    }

    /** The one tag the path matches; several matches fail. */
    public static Tag getSingleTag(NbtPathArgument.NbtPath path, DataAccessor accessor) throws CommandSyntaxException {
        List<Tag> found = path.get(accessor.getData());
        // Zero matches also give this error here; the game's path.get fails first when nothing
        // matches.
        if (found.size() != 1) {
            throw MULTIPLE.create();
        }
        return found.getFirst();
    }
}
