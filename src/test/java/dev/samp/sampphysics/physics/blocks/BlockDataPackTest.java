/*
 * Writes a data pack into a temporary world's datapacks folder, with files for block values,
 * materials, floating and hit reactions, two of them broken. The BeforeAll step starts the mod and
 * a server, then runs every registered SERVER_DATA reload listener against a
 * ClasspathResourceManager for that world while System.err is captured. It then fires
 * END_DATA_PACK_RELOAD. The tests share this static state: the decoded files, the logged errors,
 * and the live values read through BlockValues and ReactionTable.
 */
package dev.samp.sampphysics.physics.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.BlockValues;
import dev.samp.sampphysics.api.HitReactions;
import dev.samp.sampphysics.fabric.FabricEntry;
import dev.samp.sampphysics.physics.reactions.ReactionTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A world's data pack read through the reload listeners FabricEntry registers, then made live by the reload event. */
class BlockDataPackTest {
    @TempDir
    static Path world;
    /** What the reload logged. */
    static String log;

    @BeforeAll
    static void reloadAPack() throws IOException {
        System.setProperty("fabric.configDir", "target/test-config");
        FabricEntry.ensureStarted();
        // A file's id is the pack namespace test plus its name inside its folder, so
        // block_values/heavy.json becomes test:heavy.
        Path data = world.resolve("datapacks/pack/data/test/sampphysics");
        // Stone gets a weight and an axis_spin of along 2, across 1; the slab group sets halves
        // and a fill of 0.5.
        write(data.resolve("block_values/heavy.json"), """
                {"stage": 1, "groups": [
                  {"blocks": ["minecraft:stone"], "weight": 7.5, "axis_spin": {"along": 2, "across": 1}},
                  {"blocks": ["minecraft:stone_slab"], "halves": true, "fill": 0.5}]}""");
        // This group has no blocks list, the required field whose absence is logged.
        write(data.resolve("block_values/no_blocks.json"), "{\"groups\": [{\"weight\": 2}]}");
        write(data.resolve("materials/wood.json"), """
                {"materials": {"wood": {"weight": 0.6, "grip": 2}},
                 "blocks": {"minecraft:oak_planks": {"of": "wood", "fills": 1}}}""");
        write(data.resolve("floating/cork.json"), "{\"blocks\": {\"minecraft:white_concrete\": 0.5}}");
        write(data.resolve("hit_reactions/ring.json"),
                "{\"rules\": [{\"kind\": \"sampphysics:ring\", \"blocks\": [\"minecraft:stone\"], \"struck\": \"pod\"}]}");
        // "top" is not among ground, pod or any, the places the reaction codec accepts.
        write(data.resolve("hit_reactions/bad_place.json"),
                "{\"rules\": [{\"kind\": \"sampphysics:ring\", \"struck\": \"top\"}]}");

        MinecraftServer server = new MinecraftServer(world);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ClasspathResourceManager packs = ClasspathResourceManager.forWorld(BlockDataPackTest.class.getClassLoader(), world);
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // Swapped so the listeners' error lines land in logged; the finally block restores it even
        // if a listener throws.
        System.setErr(new PrintStream(logged, true));
        try {
            ResourceLoader.get(PackType.SERVER_DATA).reloadListeners().values().forEach(listener -> listener.reload(packs));
        } finally {
            System.setErr(err);
        }
        log = logged.toString();
        // The final true reports the reload as successful; this event is what turns the read files
        // into live values.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, packs, true);
    }

    @Test
    void filesDecodeWithTheirDefaults() {
        BlockData.Files files = BlockData.now();
        // Fields left out come back as Optional.empty, halves as false and the map field as empty;
        // 7.5 and the axis spin land in their own fields.
        assertEquals(new ValueFile(1, List.of(
                new ValueFile.Group(List.of("minecraft:stone"), Map.of(), false, Optional.of(7.5), Optional.empty(),
                        Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(new ValueFile.AxisSpin(2, 1))),
                new ValueFile.Group(List.of("minecraft:stone_slab"), Map.of(), true, Optional.empty(), Optional.of(0.5),
                        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()))),
                files.values().get(id("heavy")));
        // A grip written as the integer 2 decodes as 2.0.
        assertEquals(new MaterialFile(Map.of("wood", new MaterialFile.Material(0.6, Optional.of(2.0), Optional.empty(), Optional.empty())),
                Map.of("minecraft:oak_planks", new MaterialFile.Part("wood", 1))), files.materials().get(id("wood")));
        // Every floating field left out takes its default.
        assertEquals(Map.of("minecraft:white_concrete", 0.5), files.floating().get(id("cork")).blocks());
        assertEquals(0.0, files.floating().get(id("cork")).rise().perBlock());
    }

    @Test
    void badFilesAreLoggedByNameAndLeftOut() {
        // A missing required field, and a word the reaction codec refuses inside an optional field.
        assertTrue(log.matches("(?s).*The sampphysics/block_values file test:no_blocks could not be read: [^\\n]*blocks.*"), log);
        assertTrue(log.matches("(?s).*The hit reaction file test:bad_place could not be read: [^\\n]*"
                + "struck must be one of \\[ground, pod, any], not top.*"), log);
        // The unreadable file is left out of the values map, not kept half-decoded.
        assertFalse(BlockData.now().values().containsKey(id("no_blocks")));
    }

    @Test
    void reloadMakesEachFolderLive() {
        // Each value comes from a different folder: stone's 7.5 from block_values, oak planks' 0.6
        // from the wood material, white concrete's floatsAs from the floating file id test:cork.
        assertEquals(7.5, BlockValues.of(Blocks.STONE.defaultBlockState()).weight());
        assertEquals(0.6, BlockValues.of(Blocks.OAK_PLANKS.defaultBlockState()).weight());
        assertEquals(id("cork"), BlockValues.of(Blocks.WHITE_CONCRETE.defaultBlockState()).floatsAs());
        BlockState doubleSlab = Blocks.STONE_SLAB.getStateDefinition().getPossibleStates().stream()
                .filter(state -> ValueFile.has(state, "type", "double")).findFirst().orElseThrow();
        // The double slab state reports a fill of 1.0, though its group gave 0.5 with halves set.
        assertEquals(1.0, BlockValues.of(doubleSlab).fill());
        // Stone matches the ring.json rule, and "struck": "pod" reads as Place.POD.
        assertEquals(new HitReactions.Rule(Engine.idOf("ring"), 0, 1, HitReactions.Place.POD),
                ReactionTable.ruleOf(Blocks.STONE.defaultBlockState()));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("test", path);
    }

    private static void write(Path file, String text) throws IOException {
        // The pack folders are several levels deep, so they are made before writing.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
