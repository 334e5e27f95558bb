// Stand-in for Brigadier: a tree of commands that reads, runs and completes command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Unlike Brigadier's dispatcher, this one lacks setConsumer, getAllUsage, getSmartUsage, getPath
 * and findNode.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = fail("Unknown command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = fail("Incorrect argument for command");
    private static final SimpleCommandExceptionType TRAILING = fail("Expected whitespace to end one argument, but found trailing data");

    private final CommandNode<S> root = CommandNode.root();

    private static SimpleCommandExceptionType fail(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.reader;
        if (reader.canRead()) {
            if (parse.exceptions.size() == 1) {
                throw parse.exceptions.values().iterator().next();
            }
            throw (parse.context.getNode() == null ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        return run(parse.context, reader);
    }

    // A forked line runs once per source and counts the runs that succeed; their failures are dropped.
    private int run(CommandContext<S> context, StringReader reader) throws CommandSyntaxException {
        CommandContext<S> child = context.getChild();
        if (child == null) {
            Command<S> command = context.getCommand();
            if (command == null) {
                throw UNKNOWN_COMMAND.createWithContext(reader);
            }
            return command.run(context);
        }
        CommandNode<S> redirect = context.getNode();
        RedirectModifier<S> modifier = redirect.getRedirectModifier();
        int result = 0;
        // A failure thrown by the modifier leaves this method here, while Brigadier drops it for a
        // forked node and goes on.
        for (S source : modifier.apply(context)) {
            try {
                run(child.copyFor(source), reader);
                result++;
            } catch (CommandSyntaxException dropped) {
            }
        }
        return result;
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContext<>(source, Map.of(), root, null, null, 0, null));
    }

    // Tries every child that fits the next word and keeps the best reading.
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        S source = context.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original);
            Map<String, Object> arguments = new LinkedHashMap<>(context.getArguments());
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw TRAILING.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            CommandContext<S> here = new CommandContext<>(source, arguments, context.getRootNode(), node, child,
                    original.getCursor(), null);
            ParseResults<S> found;
            CommandNode<S> redirect = child.getRedirect();
            if (reader.canRead(redirect == null ? 2 : 1)) {
                reader.skip();
                if (redirect != null) {
                    ParseResults<S> rest = parseNodes(redirect, reader,
                            new CommandContext<>(source, Map.of(), redirect, null, null, reader.getCursor(), null));
                    found = new ParseResults<>(here.withChild(rest.context), rest.reader, rest.exceptions);
                } else {
                    found = parseNodes(child, reader, here);
                }
            } else {
                found = new ParseResults<>(here, reader, Map.of());
            }
            if (best == null || found.isBetterThan(best)) {
                best = found;
            }
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    // Suggestions for the end of the line: for the word being typed, or for the next one after a space.
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        // Always suggests for the end of the reader's line; Brigadier also has an overload that
        // takes a cursor position inside the line.
        CommandContext<S> context = parse.context;
        while (context.getChild() != null) {
            context = context.getChild();
        }
        String input = parse.reader.getString();
        int start = parse.reader.getCursor();
        CommandNode<S> parent;
        if (start == input.length() && context.getNode() != null && !input.endsWith(" ")) {
            parent = context.getParent();
            start = context.getNodeStart();
        } else {
            parent = context.getNode() != null ? context.getNode() : context.getRootNode();
            if (start < input.length() && input.charAt(start) == ' ') {
                start++;
            }
        }
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child.canUse(context.getSource())) {
                try {
                    futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)));
                } catch (CommandSyntaxException e) {
                    // a child that can't suggest here offers nothing
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(done -> Suggestions.merge(input, futures.stream().map(CompletableFuture::join).toList()));
    }
}
