/*
 * Checks the pods argument in two ways. The first test calls PodArgument.everyPod and onePod
 * straight on a brigadier StringReader. The others wire the same arguments into a dispatcher
 * through PodCommands.register and check its errors and completion suggestions. The dispatcher
 * sources use permission 2 and CommandSource.NULL, so replies are dropped and no level or server
 * is needed.
 */
package dev.samp.sampphysics.commands.pick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import dev.samp.sampphysics.commands.PodArgument;
import dev.samp.sampphysics.commands.PodCommands;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Pod selectors as the pods argument of the commands reads them. */
class QueryReaderTest {

    @Test
    void readsASelectorWithOptionsAndStopsAfterIt() throws CommandSyntaxException {
        StringReader line = new StringReader("@n[distance=..5,sort=furthest,name=\"Big one\",limit=2] rest");
        PodQuery query = PodArgument.everyPod().parse(line);
        // Parsing stops right after the closing bracket and leaves the space and the next word for
        // whatever argument follows.
        assertEquals(" rest", line.getRemaining());
        assertEquals(Start.NEAREST, query.start());
        assertEquals(PodQuery.Order.FURTHEST, query.order());
        assertEquals("Big one", query.name());
        assertEquals(2, query.limit());
        // distance=..5 holds a squared distance of 25 but not 26.
        assertTrue(query.distance().holds(25, true));
        assertFalse(query.distance().holds(26, true));

        // A bare UUID is read by onePod as a pod id, not as a selector.
        UUID id = UUID.randomUUID();
        assertEquals(id, PodArgument.onePod().parse(new StringReader(id.toString())).id());
    }

    @Test
    void mistakesInACommandLineAreSyntaxErrors() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        PodCommands.register(dispatcher);
        CommandSourceStack op = new CommandSourceStack(CommandSource.NULL, null, Vec3.ZERO, Vec2.ZERO, null, null, 2);

        CommandSyntaxException unknown = assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("sampphysics list @e[colour=red]", op));
        assertEquals("Unknown option", unknown.getRawMessage().getString());
        // The cursor points at the start of the bad option name: "sampphysics list @e[" is 20
        // characters, so the error sits at index 20.
        assertEquals("sampphysics list @e[".length(), unknown.getCursor());

        CommandSyntaxException many = assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("sampphysics info @e", op));
        assertEquals("Only one pod is allowed here, but the selector allows more", many.getRawMessage().getString());
    }

    @Test
    void suggestsWhatFitsWhereTheSelectorStops() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        PodCommands.register(dispatcher);
        CommandSourceStack op = new CommandSourceStack(CommandSource.NULL, null, Vec3.ZERO, Vec2.ZERO, null, null, 2);
        // Options already given are not offered again; sort takes its two orders.
        assertEquals(List.of("limit=", "mass=", "name=", "sort=", "speed="), suggested(dispatcher, "sampphysics list @e[distance=..5,", op));
        assertEquals(List.of("furthest", "nearest"), suggested(dispatcher, "sampphysics list @e[sort=", op));
    }

    /**
     * Parses the partial line, then asks for completions at its end; the texts are sorted because
     * the test does not rely on the order they arrive in.
     */
    private static List<String> suggested(CommandDispatcher<CommandSourceStack> dispatcher, String line, CommandSourceStack source) {
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, source)).join().getList().stream()
                .map(Suggestion::text).sorted().toList();
    }
}
