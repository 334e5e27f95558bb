// Stand-in for the game: an identifier such as "minecraft:stone" or "stone".
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class IdentifierArgument implements ArgumentType<Identifier> {
    private static final SimpleCommandExceptionType INVALID =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.id.invalid",
                    "Invalid ID"));

    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    public static Identifier getId(CommandContext<?> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Takes everything up to a space; the game stops at the first character an identifier
        // cannot hold and leaves the rest for what follows.
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        try {
            return Identifier.parse(reader.getString().substring(start, reader.getCursor()));
        } catch (IllegalArgumentException bad) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
    }
}
