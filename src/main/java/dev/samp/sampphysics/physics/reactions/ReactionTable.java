package dev.samp.sampphysics.physics.reactions;

import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.HitReaction;
import dev.samp.sampphysics.api.HitReactions;
import dev.samp.sampphysics.kit.DataOrder;
import dev.samp.sampphysics.physics.blocks.BlockTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/** The hit reactions: the registered kinds, the rules attached in code and the table built from them and
 * the files.
 *
 * <p>A rule is stored against the block state's registry id, so a lookup is one array load. */
public final class ReactionTable {
    private ReactionTable() {}

    /** The id of the reload listener for the hit reaction files. */
    public static final Identifier FILES_ID = Engine.idOf("hit_reactions");

    /** Reads the hit reaction files on data reload and holds them parsed until the next one; their block
     * names are resolved in rebuild(). */
    public static final Files FILES = new Files();

    /** The registered reaction kinds by id. */
    private static final Map<Identifier, HitReaction> KINDS = new ConcurrentHashMap<>();

    /** Rules attached in code to every state of a block; the files are applied over them. */
    private static final List<Attached> ATTACHED = new CopyOnWriteArrayList<>();

    /**
     * Indexed by block state registry id. Null means the table must be rebuilt before the next
     * lookup. Being volatile lets other threads see a finished table.
     */
    private static volatile HitReactions.Rule @Nullable [] byState;

    /** Attaches a rule to every state of a block and drops the built table. */
    public static void attach(Block block, HitReactions.Rule rule) {
        ATTACHED.add(new Attached(block, rule));
        // Dropping the table makes the next ruleOf rebuild it with this rule.
        byState = null;
    }

    @Nullable public static HitReaction kind(Identifier id) { return KINDS.get(id); }

    /** Rebuilds the table from the attached rules and then the files, in data order.
     *
     * <p>A rule naming a kind that is not registered, or a block that cannot be found, is skipped and
     * logged once per file rather than failing the rebuild. A rule of kind none clears the states it names. */
    public static synchronized void rebuild() {
        // Sized to the registry at build time. A state added later has an id past the end and gets
        // no rule.
        HitReactions.Rule[] rules = new HitReactions.Rule[Block.BLOCK_STATE_REGISTRY.size()];
        // Attached rules go in first, so any file naming the same state overrides them. Among
        // attached rules, the later one wins.
        for (Attached attached : ATTACHED) {
            for (BlockState state : attached.block.getStateDefinition().getPossibleStates()) {
                put(rules, state, attached.rule);
            }
        }
        // Files apply in DataOrder.ENGINE_FIRST order; a later file overwrites an earlier one's
        // rule for the same state.
        Map<Identifier, ReactionFile> sources = new TreeMap<>(DataOrder.ENGINE_FIRST);
        sources.putAll(FILES.read);
        for (Map.Entry<Identifier, ReactionFile> source : sources.entrySet()) {
            // A set, so each distinct reason appears once in the file's warning.
            Set<String> skipped = new TreeSet<>();
            for (ReactionFile.Entry entry : source.getValue().rules()) {
                // none is never in KINDS, because register refuses it, so it must be let through
                // here by name.
                if (!entry.kind().equals(HitReactions.NONE) && !KINDS.containsKey(entry.kind())) {
                    skipped.add("kind " + entry.kind() + " is not registered"); continue;
                }
                for (BlockState state : statesOf(entry, skipped)) {
                    if (left(state, entry.unless())) continue;
                    // none stores null, which clears an attached rule or one from an earlier file.
                    put(rules, state, entry.kind().equals(HitReactions.NONE) ? null : entry.rule());
                }
            }
            if (!skipped.isEmpty()) {
                Engine.LOGGER.warn("Hit reaction file {} was partly skipped: {}", source.getKey(), skipped);
            }
        }
        // Published only when complete, so readers never see a half-built table.
        byState = rules;
    }

    /** Whether the state is left out of a rule: it has every property named in unless, with the value
     * given there. An empty unless leaves nothing out. */
    private static boolean left(BlockState state, Map<String, String> unless) {
        // Without this, the loop below would return true for an empty map and leave every state
        // out.
        if (unless.isEmpty()) return false;
        for (Map.Entry<String, String> leftWhen : unless.entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(leftWhen.getKey());
            // A property the block lacks, a value that does not parse, or a different current
            // value keeps the state in the rule. With {"waterlogged": "true"}, only waterlogged
            // states are left out.
            if (property == null || !Boolean.TRUE.equals(
                    property.getValue(leftWhen.getValue()).map(state.getValue(property)::equals).orElse(false))) {
                return false;
            }
        }
        return true;
    }

    public static void register(Identifier id, HitReaction reaction) {
        // none is reserved for rules that clear a block's reaction.
        if (id.equals(HitReactions.NONE) || KINDS.putIfAbsent(id, reaction) != null) {
            throw new IllegalStateException("The hit reaction kind " + id + " is taken");
        }
        // Rules skipped earlier because this kind was missing are picked up at the next rebuild.
        byState = null;
    }

    @Nullable
    public static HitReactions.Rule ruleOf(BlockState state) {
        HitReactions.Rule[] table = byState;
        // Two threads may both rebuild; each builds from the same inputs, and the later assignment
        // stands.
        if (table == null) { rebuild(); table = byState; }
        int stateId = Block.BLOCK_STATE_REGISTRY.getId(state);
        // getId gives -1 for a state the registry does not know, which falls outside the bounds
        // and reads as no rule.
        return stateId >= 0 && stateId < table.length ? table[stateId] : null;
    }

    private static void put(HitReactions.Rule[] table, BlockState state, HitReactions.@Nullable Rule rule) {
        int stateId = Block.BLOCK_STATE_REGISTRY.getId(state);
        if (stateId >= 0 && stateId < table.length) table[stateId] = rule;
    }

    /** The states a file entry names: blocks by id, tags with a leading #, and every shattering state when
     * the entry is fragile. A missing block of a namespace whose mod is not loaded is skipped silently. */
    private static List<BlockState> statesOf(ReactionFile.Entry entry, Set<String> skipped) {
        List<BlockState> states = new ArrayList<>();
        for (String name : entry.blocks()) {
            boolean tag = name.startsWith("#");
            // The # prefix marks a tag and is stripped before parsing.
            Identifier id = Identifier.tryParse(tag ? name.substring(1) : name);
            if (id == null) { skipped.add("bad block name " + name); continue; }
            if (tag) {
                // An unknown tag adds nothing and is not reported.
                BuiltInRegistries.BLOCK.get(TagKey.create(Registries.BLOCK, id)).ifPresent(holders ->
                        holders.forEach(holder -> states.addAll(holder.value().getStateDefinition().getPossibleStates())));
            } else if (BuiltInRegistries.BLOCK.containsKey(id)) {
                states.addAll(BuiltInRegistries.BLOCK.getValue(id).getStateDefinition().getPossibleStates());
            } else if (!FabricLoader.getInstance().isModLoaded(id.getNamespace()) && !"minecraft".equals(id.getNamespace())) {
                // The block belongs to a mod that is not loaded.
            } else {
                skipped.add("no block " + name);
            }
        }
        if (entry.fragile()) {
            // fragile adds every shattering state of every block, whatever blocks lists. A state
            // named twice just gets the same rule twice.
            for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
                if (BlockTable.of(state).shatters()) states.add(state);
            }
        }
        return states;
    }

    record Attached(Block block, HitReactions.Rule rule) {}

    public static final class Files extends SimpleJsonResourceReloadListener<JsonElement> {
        private volatile Map<Identifier, ReactionFile> read = Map.of();

        Files() { super(ExtraCodecs.JSON, FileToIdConverter.json("sampphysics/hit_reactions")); }

        @Override
        protected void apply(Map<Identifier, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            Map<Identifier, ReactionFile> parsed = new TreeMap<>();
            files.forEach((id, json) -> {
                // Only parsed here; the block names are resolved in rebuild().
                DataResult<ReactionFile> read = ReactionFile.CODEC.parse(JsonOps.INSTANCE, json);
                // A file that fails to parse is dropped whole; the other files still load.
                read.ifError(error -> Engine.LOGGER.error("The hit reaction file {} could not be read: {}", id, error.message()));
                read.ifSuccess(file -> parsed.put(id, file));
            });
            // The built table is not dropped here, so new files only take effect at the next
            // rebuild().
            this.read = Map.copyOf(parsed);
        }
    }
}
