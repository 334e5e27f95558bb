// Stand-in for the game: any SNBT value.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

/**
 * The game lists example values; this stub inherits the empty default.
 */
public class NbtTagArgument implements ArgumentType<Tag> {
    public static NbtTagArgument nbtTag() {
        return new NbtTagArgument();
    }

    public static Tag getNbtTag(CommandContext<?> context, String name) {
        return context.getArgument(name, Tag.class);
    }

    @Override
    public Tag parse(StringReader reader) throws CommandSyntaxException {
        return TagParser.readValue(reader);
    }
}
