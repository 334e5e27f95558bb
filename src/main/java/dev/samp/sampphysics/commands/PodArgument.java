package dev.samp.sampphysics.commands;

import com.google.gson.JsonObject;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.samp.sampphysics.commands.pick.PodQuery;
import dev.samp.sampphysics.commands.pick.QueryReader;
import dev.samp.sampphysics.pod.LivePod;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.synchronization.ArgumentTypeInfo;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Brigadier entry point for a pod selector. Two flavors:
 * <ul>
 *   <li>{@link #everyPod()} — any number of pods may match.</li>
 *   <li>{@link #onePod()} — the query is read for a single target.</li>
 * </ul>
 */
public record PodArgument(boolean many) implements ArgumentType<PodQuery> {

    /**
     * Built once and shared by every instance, since both flavors give the same examples.
     */
    private static final Collection<String> EXAMPLES = QueryReader.examples();

    public static PodArgument everyPod() {
        return new PodArgument(true);
    }

    public static PodArgument onePod() {
        return new PodArgument(false);
    }

    /** The one pod a query argument of this command resolves to, refused with a chat-friendly message when none or several match. */
    public static LivePod onePodFrom(CommandContext<CommandSourceStack> context, String argument)
            throws CommandSyntaxException {
        List<LivePod> found = podsFrom(context, argument);

        // Only exactly one match passes. This check runs even when the argument was built with
        // everyPod.
        if (found.isEmpty()) {
            throw CommandBasics.NO_PODS_MATCHED.create();
        }
        if (found.size() > 1) {
            throw QueryReader.ONE_ONLY.create();
        }
        return found.getFirst();
    }

    @Override
    public PodQuery parse(StringReader reader) throws CommandSyntaxException {
        // The flavor is handed to the reader, which decides how the query may be read.
        return new QueryReader(reader, many).read();
    }

    /** The pods a query argument of this command resolves to. */
    public static List<LivePod> podsFrom(CommandContext<CommandSourceStack> context, String argument)
            throws CommandSyntaxException {
        return context.getArgument(argument, PodQuery.class).pods(context.getSource());
    }

    @Override
    public Collection<String> getExamples() {
        return EXAMPLES;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // A separate reader over the full input, started at the argument, so suggesting never
        // moves the reader Brigadier is parsing with.
        StringReader reader = new StringReader(builder.getInput());
        reader.setCursor(builder.getStart());

        QueryReader scan = new QueryReader(reader, many);
        // Reading stops at the first error. The scan still holds where it stopped, which is what
        // suggest works from.
        try {
            scan.read();
        } catch (CommandSyntaxException typing) {
            // mid-typing input: suggest from wherever the reading stopped
        }

        SuggestionsBuilder offers = scan.suggest(builder);

        // The pod the client aims at completes a partially typed id.
        UUID aimed = context.getSource() instanceof AimedPod client ? client.sampphysics$aimedPod() : null;

        // An empty remainder matches every id, so the aimed pod is always offered before anything
        // is typed.
        if (aimed != null && aimed.toString().startsWith(builder.getRemaining())) {
            offers.suggest(aimed.toString());
        }
        return offers.buildFuture();
    }


    /** Argument-type info carrying the flavor of the argument. */
    public static final class Info implements ArgumentTypeInfo<PodArgument, Info.Template> {

        @Override
        public void serializeToNetwork(Template template, FriendlyByteBuf buffer) {
            // The network form is one boolean. serializeToNetwork and deserializeFromNetwork must
            // write and read the same fields in the same order.
            buffer.writeBoolean(template.many);
        }

        @Override
        public Template deserializeFromNetwork(FriendlyByteBuf buffer) {
            return new Template(buffer.readBoolean());
        }

        @Override
        public void serializeToJson(Template template, JsonObject object) {
            // The JSON form only describes the argument, as "multiple" or "single"; it is never
            // read back.
            object.addProperty("amount", template.many ? "multiple" : "single");
        }

        @Override
        public Template unpack(PodArgument argument) {
            return new Template(argument.many);
        }

        public final class Template implements ArgumentTypeInfo.Template<PodArgument> {

            private final boolean many;

            Template(boolean many) {
                this.many = many;
            }

            @Override
            public PodArgument instantiate(CommandBuildContext context) {
                return new PodArgument(many);
            }

            @Override
            public Info type() {
                return Info.this;
            }
        }
    }
}
