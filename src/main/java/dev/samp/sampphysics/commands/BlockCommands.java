/*
 * Builds the gamemaster-only block subcommand: a bare block id lists its values, "set <value>
 * <amount>" changes one value for this world, and "reset" clears one value or every change of the
 * block. The set and reset branches are built from BlockRules.Value, with one literal per value,
 * and every change path ends in change(). change() checks the block id, refuses older worlds,
 * requires a floating block before setting a float share, and only then hands the edit to
 * WorldChanges. show() reads the default state's BlockValues and the world's BlockChange to mark
 * changed lines.
 */
package dev.samp.sampphysics.commands;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.BlockRules;
import dev.samp.sampphysics.api.BlockValues;
import dev.samp.sampphysics.physics.blocks.BlockChange;
import dev.samp.sampphysics.physics.blocks.BlockData;
import dev.samp.sampphysics.physics.blocks.WorldChanges;
import dev.samp.sampphysics.save.WorldMarker;

import java.io.IOException;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** {@code block} subcommand — show and change how one block behaves in pods, for this world. */
final class BlockCommands {

    /**
     * Serves as both the subcommand literal and the name of the block id argument, which blockFrom
     * reads back under this key.
     */
    private static final String BLOCK = "block";

    /**
     * Every set branch names its amount argument this, whatever its type, so the getters and
     * materialFrom must use the matching argument type for the branch.
     */
    private static final String AMOUNT = "amount";

    /**
     * IdentifierArgument accepts any well-formed id, so an id missing from the block registry is
     * refused here with the typed name.
     */
    private static final DynamicCommandExceptionType NO_BLOCK = new DynamicCommandExceptionType(
            name -> Component.translatable("commands.sampphysics.block.fail.no_block", name));

    private static final DynamicCommandExceptionType NO_MATERIAL = new DynamicCommandExceptionType(
            name -> Component.translatable("commands.sampphysics.block.fail.no_material", name));

    private static final DynamicCommandExceptionType NOT_SAVED = new DynamicCommandExceptionType(
            why -> Component.translatable("commands.sampphysics.block.fail.not_saved", why));

    /**
     * Carries the exception message through String.valueOf, so a RuntimeException without a
     * message still produces text ("null").
     */
    private static final DynamicCommandExceptionType NOT_APPLIED = new DynamicCommandExceptionType(
            why -> Component.translatable("commands.sampphysics.block.fail.not_applied", why));

    private static final DynamicCommandExceptionType NOT_FLOATING = new DynamicCommandExceptionType(
            name -> Component.translatable("commands.sampphysics.block.fail.not_floating", name));

    /**
     * Takes no argument and is raised before any change is written when WorldMarker reports an
     * older world.
     */
    private static final SimpleCommandExceptionType OLDER_WORLD = new SimpleCommandExceptionType(
            Component.translatable("commands.sampphysics.fail.older_world"));

    private BlockCommands() {
    }

    /**
     * The gamemaster predicate sits on the root literal, so it gates show, set and reset alike.
     * The set literal has no executes, so "set" or "set <value>" without an amount is an
     * incomplete command.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node(Predicate<CommandSourceStack> gamemaster) {
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");

        LiteralArgumentBuilder<CommandSourceStack> reset = Commands.literal("reset")
                // A bare "reset" clears every change of the block.
                .executes(context -> change(context, null, null));

        // For a value whose key is k, this adds "set k <amount>" and "reset k", so the two
        // branches always list the same values.
        for (BlockRules.Value value : BlockRules.Value.values()) {
            set.then(Commands.literal(value.key()).then(amountOf(value)));
            reset.then(Commands.literal(value.key()).executes(context -> change(context, value, null)));
        }

        // Suggestions offer every registered block, but any id parses here, and blockFrom catches
        // unknown ones when the command runs.
        return Commands.literal(BLOCK)
                .requires(gamemaster)
                .then(Commands.argument(BLOCK, IdentifierArgument.id())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.BLOCK.keySet(), builder))
                        .executes(BlockCommands::show)
                        .then(set)
                        .then(reset));
    }

    /** The one word after {@code set <value>} — true and false for shatters, a floating material for floats as, a number for the rest. */
    private static ArgumentBuilder<CommandSourceStack, ?> amountOf(BlockRules.Value value) {
        return switch (value) {
            case SHATTERS -> Commands.argument(AMOUNT, BoolArgumentType.bool())
                    .executes(context -> change(context, value, BoolArgumentType.getBool(context, AMOUNT)));
            // Suggestions list only floating materials, but any id parses, so materialFrom checks
            // the typed one again.
            case FLOATS_AS -> Commands.argument(AMOUNT, IdentifierArgument.id())
                    .suggests((context, suggestions) -> SharedSuggestionProvider.suggestResource(BlockData.floatingMaterials(), suggestions))
                    .executes(context -> change(context, value, materialFrom(context)));
            // Brigadier enforces the value's lowest and highest bounds while parsing, so an
            // out-of-range number never reaches change().
            default -> Commands.argument(AMOUNT, DoubleArgumentType.doubleArg(value.lowest(), value.highest()))
                    .executes(context -> change(context, value, DoubleArgumentType.getDouble(context, AMOUNT)));
        };
    }

    private static Identifier blockFrom(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Identifier name = IdentifierArgument.getId(context, BLOCK);
        if (!BuiltInRegistries.BLOCK.containsKey(name)) {
            throw NO_BLOCK.create(name.toString());
        }
        return name;
    }

    /** Change {@code value} for the block — {@code null} value clears every change of the block, {@code null} amount resets that value. */
    private static int change(CommandContext<CommandSourceStack> context, @Nullable BlockRules.Value value,
                              @Nullable Object amount) throws CommandSyntaxException {
        // The block is checked first, so an unknown id is reported even on an older world.
        Identifier block = blockFrom(context);

        if (WorldMarker.isOlder()) {
            throw OLDER_WORLD.create();
        }

        // Only setting a float share needs a floating block; resetting it (null amount) passes for
        // any block.
        if (value == BlockRules.Value.FLOAT_SHARE && amount != null && !floats(block)) {
            throw NOT_FLOATING.create(block.toString());
        }

        try {
            // A null value or amount is passed on as is; WorldChanges.change treats it as the
            // clear or reset case.
            WorldChanges.change(context.getSource().getServer(), block, value, amount);

        } catch (IOException failed) {
            // An IOException means the values could not be written, so the command fails with the
            // cause's message.
            Engine.LOGGER.error("Could not save the block values set for this world: {}", failed.getMessage());
            throw NOT_SAVED.create(failed.getMessage());

        } catch (RuntimeException failed) {
            // The values were saved but applying them failed.
            Engine.LOGGER.error("The block values set for this world were saved but could not be applied", failed);
            throw NOT_APPLIED.create(String.valueOf(failed.getMessage()));
        }

        Component what = Component.literal(block.toString());

        // The message follows the same null pattern as the change. amount.toString() gives the
        // boolean, the number, or the material id.
        if (value == null) {
            context.getSource().sendSuccess(() -> Component.translatable("commands.sampphysics.block.reset_all", what), true);

        } else if (amount == null) {
            context.getSource().sendSuccess(() -> Component.translatable("commands.sampphysics.block.reset", label(value), what), true);

        } else {
            context.getSource().sendSuccess(() -> Component.translatable("commands.sampphysics.block.set", label(value), what, amount.toString()), true);
        }
        return 1;
    }

    /** Whether the block floats as some material — by this world's change if it sets one, otherwise by any of its states. */
    private static boolean floats(Identifier name) {
        // A change that sets floatsAs makes the block float even if none of its states does. An
        // empty floatsAs in the change does not rule floating out, because the states are still
        // checked.
        BlockChange set = WorldChanges.of(name);
        if (set != null && set.floatsAs().isPresent()) {
            return true;
        }

        // One floating state is enough. A block with several states counts as floating when any
        // one of them has a floatsAs.
        for (BlockState state : BuiltInRegistries.BLOCK.getValue(name).getStateDefinition().getPossibleStates()) {
            if (BlockValues.of(state).floatsAs() != null) {
                return true;
            }
        }
        return false;
    }

    /** The translated name of a value. */
    private static Component label(BlockRules.Value value) {
        // The translation key is built from value.key(), so every key needs a matching language
        // entry.
        return Component.translatable("commands.sampphysics.block.value." + value.key());
    }

    private static Identifier materialFrom(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Identifier material = IdentifierArgument.getId(context, AMOUNT);
        if (!BlockData.floatingMaterials().contains(material)) {
            throw NO_MATERIAL.create(material.toString());
        }
        return material;
    }

    /**
     * Lists the values of the block's default state, one line each, marking those this world changed.
     */
    private static int show(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Identifier name = blockFrom(context);
        // This lookup cannot miss, because blockFrom already confirmed the id is registered.
        Block block = BuiltInRegistries.BLOCK.getValue(name);
        // Only the default state is listed, so values that other states of the block override are
        // not shown.
        BlockValues values = BlockValues.of(block.defaultBlockState());
        // This is null when the world never changed this block, and then no line is marked.
        BlockChange set = WorldChanges.of(name);

        CommandSourceStack source = context.getSource();

        source.sendSuccess(() -> Component.translatable("commands.sampphysics.block.title", name.toString()), false);

        for (BlockRules.Value value : BlockRules.Value.values()) {
            // The switch has no default, so adding a Value constant stops compilation until it
            // gets a case here.
            Object shown = switch (value) {
                case SHATTERS -> values.shatters();
                case FLOATS_AS -> values.floatsAs() == null
                        ? Component.translatable("commands.sampphysics.block.nothing")
                        : values.floatsAs().toString();
                case WEIGHT -> values.weight();
                case FILL -> values.fill();
                case BOUNCE -> values.bounce();
                case GRIP -> values.grip();
                // A float share means nothing for a block that does not float, so it is shown as
                // "nothing" in that case, the same way floats as is.
                case FLOAT_SHARE -> values.floatsAs() == null
                        ? Component.translatable("commands.sampphysics.block.nothing")
                        : (Double) values.floatShare();
            };

            // Marked when this world changed the value.
            String key = set != null && set.has(value)
                    ? "commands.sampphysics.block.line.world"
                    : "commands.sampphysics.block.line";
            // Translatable components are passed through unchanged so they still translate; every
            // other value becomes literal text through String.valueOf.
            source.sendSuccess(() -> Component.translatable(key, label(value),
                    shown instanceof Component text ? text : Component.literal(String.valueOf(shown))), false);
        }
        return 1;
    }
}
