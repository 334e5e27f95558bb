// Stand-in for Brigadier: what was read from a command line, for one source.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    // Where this part of the line started reading (the root, or the target of a redirect).
    private final CommandNode<S> rootNode;
    // The last node read and the node it was read from; node is null when nothing was read.
    private final CommandNode<S> parent;
    private final CommandNode<S> node;
    private final int nodeStart;
    // The rest of the line, read after node redirected.
    private final CommandContext<S> child;

    public CommandContext(S source, Map<String, Object> arguments, CommandNode<S> rootNode,
                          CommandNode<S> parent, CommandNode<S> node, int nodeStart, CommandContext<S> child) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
        this.rootNode = rootNode;
        this.parent = parent;
        this.node = node;
        this.nodeStart = nodeStart;
        this.child = child;
    }

    public S getSource() {
        return source;
    }

    /**
     * A primitive class such as int.class always fails isInstance here, while Brigadier maps it to
     * its wrapper type first.
     */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is " + value.getClass().getSimpleName() + ", not " + type.getSimpleName());
        }
        return type.cast(value);
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public CommandNode<S> getParent() {
        return parent;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    public int getNodeStart() {
        return nodeStart;
    }

    public CommandContext<S> getChild() {
        return child;
    }

    public Command<S> getCommand() {
        return node == null ? null : node.getCommand();
    }

    public CommandContext<S> withChild(CommandContext<S> child) {
        return new CommandContext<>(source, arguments, rootNode, parent, node, nodeStart, child);
    }

    public CommandContext<S> copyFor(S source) {
        return new CommandContext<>(source, arguments, rootNode, parent, node, nodeStart, child);
    }
}
