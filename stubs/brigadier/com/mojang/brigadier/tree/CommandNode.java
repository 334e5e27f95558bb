// Stand-in for Brigadier: one node of the command tree (the root, a literal word or an argument).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    // null for the root and for literals.
    private final ArgumentType<?> type;
    private final boolean literal;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;
    private final RedirectModifier<S> modifier;
    private final SuggestionProvider<S> suggestions;

    public CommandNode(String name, ArgumentType<?> type, boolean literal, Command<S> command, Predicate<S> requirement,
                       CommandNode<S> redirect, RedirectModifier<S> modifier,
                       SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.literal = literal;
        this.command = command;
        this.requirement = requirement;
        this.redirect = redirect;
        this.modifier = modifier;
        this.suggestions = suggestions;
    }

    public static <S> CommandNode<S> root() {
        return new CommandNode<>("", null, false, null, s -> true, null, null, null);
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }

    public RedirectModifier<S> getRedirectModifier() {
        return modifier;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    // A child with the same name as one already there is merged into it.
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            old.command = node.command;
        }
        node.children.values().forEach(old::addChild);
    }

    // The literal child named by the next word if there is one, else every argument child.
    public Collection<CommandNode<S>> getRelevantNodes(StringReader input) {
        String rest = input.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> word = children.get(space < 0 ? rest : rest.substring(0, space));
        if (word != null && word.literal) {
            return List.of(word);
        }
        return children.values().stream().filter(child -> !child.literal).toList();
    }

    // Reads this node's text; an argument's value goes into arguments under its name.
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (literal) {
            if (reader.canRead(name.length()) && reader.getString().startsWith(name, start)) {
                reader.setCursor(start + name.length());
                if (!reader.canRead() || reader.peek() == ' ') {
                    return;
                }
                reader.setCursor(start);
            }
            // A literal that does not match throws with the message "Incorrect literal for
            // argument <name>", unlike Brigadier's literal node, which throws its built-in
            // literalIncorrect error, "Expected literal <name>".
            throw new SimpleCommandExceptionType(new LiteralMessage("Incorrect literal for argument " + name)).createWithContext(reader);
        }
        // Only the bare parsed value is stored under the node's name. Brigadier's argument node
        // wraps it in a ParsedArgument holding its start and end cursor, and it records the node
        // and its range in the context builder, as a matched literal also does.
        arguments.put(name, type.parse(reader));
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        if (literal) {
            if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) {
                return builder.suggest(name).buildFuture();
            }
            return Suggestions.empty();
        }
        return suggestions != null ? suggestions.getSuggestions(context, builder) : type.listSuggestions(context, builder);
    }
}
