package dev.samp.sampphysics.zone;

import com.mojang.serialization.Codec;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.weight.Reweigh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.ticks.LevelChunkTicks;

/**
 * Reads a zone out of a saved tag and writes it back into one.
 * <p>
 * Loading first installs every chunk of the zone, then finishes the light,
 * then settles each block into the pod and finally shows the zone's sections
 * to physics.
 * </p>
 */
public final class ZoneRecord {
    /**
     * How a zone's blocks are packed into the save file.
     */
    private static final Codec<PalettedContainer<BlockState>> STATES = PalettedContainer.codecRW(
        BlockState.CODEC, Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY), Blocks.AIR.defaultBlockState()
    );

    /**
     * The state every settled block is said to replace.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final ServerZone zone;
    private final LivePod owner;
    private final ServerLevel level;
    private final PodPhysics physics;
    private final Registry<Biome> biomes;
    /**
     * Slots are listed in the order their keys were read. Settling and showing to physics follow
     * that same order.
     */
    private final List<ChunkPos> slots = new ArrayList<>();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    private ZoneRecord(ServerZone zone) {
        this.zone = zone;
        this.owner = zone.owningPod();
        this.level = owner.getLevel();
        this.physics = ((ServerPodGrid) zone.container).podPhysics();
        this.biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
    }

    /**
     * Rebuilds a zone from what was saved.
     *
     * @param zone  the zone to rebuild
     * @param saved what {@link #write} produced
     */
    public static void read(ServerZone zone, CompoundTag saved) {
        // A tag without "size" reads as 0, so it loads only into a zone whose sizeShift is 0. Any
        // other mismatch is refused before anything is built.
        if (saved.getIntOr("size", 0) != zone.sizeShift) throw new IllegalArgumentException("saved zone has a different size");
        var load = new ZoneRecord(zone);
        load.useBiome(saved);

        // Chunk tags go through ZoneChunkFixer before parsing. Each key is the decimal form of a
        // packed slot, as write makes it, and a key that is not a number makes Long.parseLong
        // throw.
        CompoundTag chunks = ZoneChunkFixer.upgraded(saved.getCompoundOrEmpty("chunks"));
        for (String key : chunks.keySet()) {
            ChunkPos slot = ChunkPos.unpack(Long.parseLong(key));
            load.slots.add(slot);
            load.install(slot, chunks.getCompoundOrEmpty(key));
        }

        // The lighting is finished only once every chunk of the zone is in place
        zone.light().finish();

        // Settling only starts after every chunk is installed and the light is finished, so
        // watchers and pod trackers never see a partly loaded zone.
        for (ChunkPos slot : load.slots) load.settle(slot);
        zone.refreshBounds();

        // The body follows its weight once every block has been settled, and again after the
        // sections reach the scene's terrain.
        load.weighed();
        for (ChunkPos slot : load.slots) load.showToPhysics(slot);
        load.weighed();
    }

    /**
     * Turns a zone into what gets saved.
     *
     * @param zone the zone to save
     */
    public static CompoundTag write(ServerZone zone) {
        var saved = new CompoundTag();

        // The cell, relative to the corner of the container's cells
        saved.putIntArray("cell", new int[]{
            zone.zoneCoords.x() - zone.container.cells().cornerX(),
            zone.zoneCoords.z() - zone.container.cells().cornerZ()
        });

        saved.putInt("size", zone.sizeShift);
        saved.putString("biome", zone.biomeKey.identifier().toString());

        ServerLevel level = zone.owningPod().getLevel();
        var chunks = new CompoundTag();
        for (HiddenChunkHolder holder : zone.heldChunks()) {
            ChunkPos at = holder.getPos();
            ChunkPos slot = zone.relativeChunk(at);
            CompoundTag chunk = chunkTag(zone, level, at, holder.getChunk());
            // Each chunk tag carries the game's data version, and read runs it through
            // ZoneChunkFixer.
            NbtUtils.addCurrentDataVersion(chunk);
            // The key is the slot relative to the zone, not the world position, so the zone can be
            // rebuilt anywhere.
            chunks.put(Long.toString(ChunkPos.pack(slot.x(), slot.z())), chunk);
        }
        saved.put("chunks", chunks);
        return saved;
    }

    /**
     * Turns one chunk of a zone into the format a normal chunk is saved as.
     *
     * @param at    where it stands in the world
     * @param chunk a chunk of this zone
     */
    private static CompoundTag chunkTag(ServerZone zone, ServerLevel level, ChunkPos at, LevelChunk chunk) {
        var saved = new CompoundTag();

        var sections = new CompoundTag();
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            LevelChunkSection section = chunk.getSection(index);
            // Skipped sections come back as air on load.
            if (section.hasOnlyAir()) continue; // nothing to write for a section of air

            var one = new CompoundTag();
            one.put("block_states", STATES.encodeStart(NbtOps.INSTANCE, section.getStates()).getOrThrow());

            // The section's light as it was left
            zone.light().save(SectionPos.of(at, level.getSectionYFromSectionIndex(index)), one);

            // Keyed by section index, which install parses back into the chunk's section array.
            sections.put(Integer.toString(index), one);
        }
        saved.put("sections", sections);

        saved.putBoolean("isLightOn", chunk.isLightCorrect());

        var blockEntities = new ListTag();
        for (BlockPos spot : chunk.getBlockEntitiesPos()) {
            CompoundTag one = chunk.getBlockEntityNbtForSaving(spot, level.registryAccess());
            if (one != null) blockEntities.add(one);
        }
        saved.put("block_entities", blockEntities);

        // Scheduled ticks are not kept
        saved.put("block_ticks", new ListTag());
        saved.put("fluid_ticks", new ListTag());

        // Only the heightmaps the chunk's status persists
        Set<Heightmap.Types> persisted = chunk.getPersistedStatus().heightmapsAfter();
        var heights = new CompoundTag();
        for (var map : chunk.getHeightmaps()) {
            if (persisted.contains(map.getKey())) {
                heights.put(map.getKey().getSerializationKey(), new LongArrayTag(map.getValue().getRawData()));
            }
        }
        saved.put("heightmaps", heights);

        ZoneChunkExtras.writeAttachments(saved, level.registryAccess(), chunk);
        return saved;
    }

    /**
     * Puts one slot of the zone back.
     *
     * @param slot  which chunk of the zone this is
     * @param saved what it was saved as
     */
    private void install(ChunkPos slot, CompoundTag saved) {
        ChunkPos at = zone.absoluteChunk(slot);
        // The key must be registered. useBiome only ever swaps in a registered key, and otherwise
        // leaves the zone's own key.
        Holder<Biome> zoneBiome = biomes.getOrThrow(zone.biomeKey);

        var blank = new LevelChunkSection[level.getSectionsCount()];
        // Every section starts as air in the zone's biome. Sections the save left out, because
        // write skips all-air ones, stay that way.
        Arrays.setAll(blank, index -> Zone.airSection(biomes, zoneBiome));
        zone.createChunk(at, Zone.emptyChunk(level, at, blank), false);
        LevelChunk chunk = zone.getChunk(slot);

        // The blocks go straight into the chunk; the saved light of each
        // section is handed to the zone's light
        CompoundTag sections = saved.getCompoundOrEmpty("sections");
        boolean lightKept = false;
        for (String key : sections.keySet()) {
            // This is the section index, not the section Y. An index beyond this level's section
            // count throws.
            int index = Integer.parseInt(key);
            CompoundTag section = sections.getCompoundOrEmpty(key);
            chunk.getSections()[index] = section(section, slot, chunk, index);
            // The flag is passed into each restore call and replaced by its result, so each
            // section's restore sees what the earlier sections of this chunk returned.
            lightKept = zone.light().restore(level, at, SectionPos.of(at, level.getSectionYFromSectionIndex(index)), section, lightKept);
        }

        // Start with empty tick lists
        ((ChunkTicksExtra) chunk.getBlockTicks()).sampphysics$takeTicksFrom(new LevelChunkTicks());
        ((ChunkTicksExtra) chunk.getFluidTicks()).sampphysics$takeTicksFrom(new LevelChunkTicks());

        // Saved heightmaps are taken as they are; the ones the file left out
        // are built from the blocks
        CompoundTag heights = saved.getCompoundOrEmpty("heightmaps");
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : chunk.getPersistedStatus().heightmapsAfter()) {
            String key = type.getSerializationKey();
            // A key that is present but not a long array throws.
            if (heights.contains(key)) chunk.setHeightmap(type, heights.getLongArray(key).orElseThrow());
            else missing.add(type);
        }
        Heightmap.primeHeightmaps(chunk, missing);

        // A missing flag counts as light not being correct.
        chunk.setLightCorrect(saved.getBooleanOr("isLightOn", false));
        zone.light().start(chunk);
        ZoneChunkExtras.readAttachments(saved, level.registryAccess(), chunk);

        ListTag blockEntities = saved.getListOrEmpty("block_entities");
        for (int n = 0; n < blockEntities.size(); n++) {
            CompoundTag one = blockEntities.getCompoundOrEmpty(n);
            // Entries marked keepPacked are stored as raw data and not built now.
            if (one.getBooleanOr("keepPacked", false)) {
                chunk.setBlockEntityNbt(one);
            } else {
                BlockPos spot = BlockEntity.getPosFromTag(at, one);
                // The block state is read from the chunk, so the sections must already be in
                // place. They are filled above, before block entities load.
                BlockEntity made = BlockEntity.loadStatic(spot, chunk.getBlockState(spot), one, level.registryAccess());
                // Entries that fail to load are dropped.
                if (made != null) chunk.setBlockEntity(made);
            }
        }

        // Block entities are registered before the chunk starts ticking and before listeners hear
        // that it loaded.
        chunk.registerAllBlockEntitiesAfterLevelLoad();
        level.startTickingChunk(chunk);
        ZoneChunkExtras.tellLoaded(chunk);
    }

    /**
     * Turns one section of a zone as it was saved into what it was.
     *
     * @param saved how it was saved
     * @param slot  which chunk of the zone it belongs to
     * @param chunk that chunk
     * @param index which section
     */
    private LevelChunkSection section(CompoundTag saved, ChunkPos slot, LevelChunk chunk, int index) {
        PalettedContainer<BlockState> states = STATES.parse(NbtOps.INSTANCE, saved.getCompoundOrEmpty("block_states"))
            .promotePartial(problem -> {
                Engine.LOGGER.error("Zone section {} {} {} loaded with problems: {}", slot.x(), chunk.getSectionYFromSectionIndex(index), slot.z(), problem);
            }).getOrThrow(SerializableChunkData.ChunkReadException::new);
        // The biome container is filled wholly with the zone's biome. Biomes are neither saved nor
        // read per section.
        return new LevelChunkSection(states, new PalettedContainer<>(biomes.getOrThrow(zone.biomeKey), Strategy.createForBiomes(biomes.asHolderIdMap())));
    }

    /**
     * Shows one chunk of a zone to its watchers and settles each of its
     * blocks into the pod.
     *
     * @param slot which chunk of the zone this is
     */
    private void settle(ChunkPos slot) {
        ChunkPos at = zone.absoluteChunk(slot);
        HiddenChunkHolder holder = zone.chunkHolderAt(slot);
        LevelChunk chunk = zone.getChunk(slot);
        LevelChunkSection[] sections = chunk.getSections();

        zone.showToWatchers(level, at, chunk);

        int westX = at.getMinBlockX(), northZ = at.getMinBlockZ();
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            if (sections[index].hasOnlyAir()) continue;

            LevelChunkSection section = sections[index];
            // Section Y times 16, for example -4 gives a bottom of -64.
            int bottom = chunk.getSectionYFromSectionIndex(index) << 4;

            // The zone does not count as growing while its own blocks settle
            boolean wasGrowing = zone.growing;
            // The flag is put back in finally, so an exception while settling still restores it.
            // It is saved and restored once per section.
            zone.growing = false;
            try {
                for (int dx = 0; dx < 16; dx++) {
                    for (int dy = 0; dy < 16; dy++) {
                        for (int dz = 0; dz < 16; dz++) {
                            BlockState state = section.getBlockState(dx, dy, dz);
                            if (state.isAir()) continue;
                            // y is in world coordinates, while x and z are also passed relative to
                            // the chunk for the zone's own bookkeeping.
                            settleBlock(holder, westX + dx, bottom + dy, northZ + dz, dx, dz, state);
                        }
                    }
                }
            } finally {
                zone.growing = wasGrowing;
            }
        }
    }

    /**
     * Tells everything that tracks the pod's blocks that this block was set
     * where there was air: the zone, the splits, the floating body, the
     * weight and the zone's block change notes.
     *
     * @param holder the zone's chunk holding this block
     * @param x      the block's x in the world
     * @param y      the block's y in the world
     * @param z      the block's z in the world
     * @param inX    the block's x inside its chunk
     * @param inZ    the block's z inside its chunk
     * @param state  the block
     */
    private void settleBlock(HiddenChunkHolder holder, int x, int y, int z, int inX, int inZ, BlockState state) {
        // Every block reuses the one mutable cursor, so anything that keeps it after a call sees
        // the next block's position.
        cursor.set(x, y, z);

        // The zone was empty before loading, so every settled block is reported as replacing air.
        zone.blockChanged(holder, inX, y, inZ, AIR, state);
        owner.splits().solidPlaced(cursor);
        owner.body().floating().blockChanged(cursor, AIR, state);
        Reweigh.block(physics, owner, cursor, AIR, state, false);
        zone.noteBlockChange(cursor, state);
    }

    /**
     * Shows one chunk of a zone to physics: every section that is not only
     * air is remembered by the chunk keeper and loaded into the scene's
     * terrain.
     *
     * @param slot which chunk of the zone this is
     */
    private void showToPhysics(ChunkPos slot) {
        ChunkPos at = zone.absoluteChunk(slot);
        LevelChunk chunk = zone.getChunk(slot);
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            if (sections[index].hasOnlyAir()) continue;
            int sectionY = chunk.getSectionYFromSectionIndex(index);
            // Each section is remembered by the chunk keeper before it is loaded into the terrain.
            physics.getChunkKeeper().rememberSection(level, SectionPos.of(at.x(), sectionY, at.z()));
            physics.scene().terrain().load(sections[index], at.x(), sectionY, at.z(), true);
        }
    }

    /**
     * Takes the zone's biome from the save, if it is still registered.
     *
     * @param saved what the zone was saved as
     */
    private void useBiome(CompoundTag saved) {
        // A missing, unparsable or unregistered biome keeps the zone's current key.
        if (!saved.contains("biome")) return;

        Identifier biomeId = Identifier.tryParse(saved.getStringOr("biome", ""));
        if (biomeId == null) return;

        ResourceKey<Biome> biome = ResourceKey.create(Registries.BIOME, biomeId);
        if (biomes.containsKey(biome)) zone.biomeKey = biome;
        else Engine.LOGGER.warn("A saved pod was in the biome {}, which is not in the game any more. It loads as plains", biomeId);
    }

    /**
     * Makes the owner's body follow its weight fully and tells the physics
     * scene that the owner's weight changed.
     */
    private void weighed() {
        owner.body().followWeight(1);
        physics.scene().weightChanged(owner);
    }
}
