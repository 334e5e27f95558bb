// Stand-in for Brigadier: how far a command line was read, and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public class ParseResults<S> {
    /**
     * Read directly within the package; Brigadier exposes getContext, getReader and getExceptions
     * instead, and its context is a builder.
     */
    final CommandContext<S> context;
    final StringReader reader;
    final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    ParseResults(CommandContext<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    // Reading the whole line wins, then reading without errors.
    boolean isBetterThan(ParseResults<S> other) {
        if (reader.canRead() != other.reader.canRead()) {
            return !reader.canRead();
        }
        return exceptions.isEmpty() && !other.exceptions.isEmpty();
    }
}
