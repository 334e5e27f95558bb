// Stand-in for Brigadier: builds a command node with its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;
    private CommandNode<S> target;
    private RedirectModifier<S> modifier;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    // The child is built now, so later changes to its builder are not seen.
    public T then(ArgumentBuilder<S, ?> argument) {
        // Brigadier throws IllegalStateException here once a redirect target is set; this stub
        // adds the child anyway.
        arguments.add(argument.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /**
     * This stub offers only fork, not Brigadier's redirect or forward.
     */
    public T fork(CommandNode<S> target, RedirectModifier<S> modifier) {
        this.target = target;
        this.modifier = modifier;
        return getThis();
    }

    // Makes the node from what was set here, with the children added so far.
    protected CommandNode<S> build(String name, ArgumentType<?> type, boolean literal, SuggestionProvider<S> suggestions) {
        CommandNode<S> node = new CommandNode<>(name, type, literal, command, requirement, target, modifier, suggestions);
        arguments.forEach(node::addChild);
        return node;
    }
}
