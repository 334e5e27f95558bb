package dev.samp.sampphysics.physics.blocks;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.BlockValues;
import dev.samp.sampphysics.kit.DataOrder;
import dev.samp.sampphysics.physics.floating.FloatingBlock;
import dev.samp.sampphysics.physics.floating.FloatingFile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The physics values of every block state. The data files, and anything code
 * set, are read into working drafts, which are then frozen into arrays indexed
 * by block state id, so every lookup is one indexed load, on any thread, without
 * a lock.
 */
public final class BlockTable {

  /** The values a block has when no data names it. */
  public static final BlockValues PLAIN = new BlockValues(1.0, null, 1.0, 0, 1.0, false, null, 1.0);

  /**
   * Lowest stage first, and within a stage in DataOrder.ENGINE_FIRST order by name; later files
   * overwrite earlier ones, so the highest stage has the last word.
   */
  private static final Comparator<Map.Entry<Identifier, ValueFile>> FIRST_TO_LAST =
    Comparator.<Map.Entry<Identifier, ValueFile>>comparingInt(file -> file.getValue().stage())
      .thenComparing(Map.Entry::getKey, DataOrder.ENGINE_FIRST);

  /** What is true of each block state, fixed for good, by the registry's integer id. */
  private record Columns(BlockValues[] values, @Nullable FloatingBlock[] floating) {
  }

  /**
   * Null until the first rebuild; replaced whole and never changed in place, so a reader that
   * loads it once sees a single build.
   */
  private static volatile Columns columns;

  private BlockTable() {
  }

  /**
   * What this block floats as: the floating material, and how much of it this
   * block is, or null when it does not float.
   */
  @Nullable
  public static FloatingBlock floatingOf(final BlockState state) {
    // Read once, so the length check and the load come from the same build.
    final Columns now = BlockTable.columns;
    final int id = Block.BLOCK_STATE_REGISTRY.getId(state);
    return now == null || id < 0 || id >= now.floating.length ? null : now.floating[id];
  }

  /** The values of a block state, or {@link #PLAIN} before the first rebuild or for an unknown state. */
  public static BlockValues of(final BlockState state) {
    final Columns now = columns;
    if (now == null) {
      return PLAIN;
    }
    final int id = Block.BLOCK_STATE_REGISTRY.getId(state);
    return id < 0 || id >= now.values.length ? PLAIN : now.values[id];
  }

  /**
   * Builds a new copy of the data and swaps it in all at once when it is done.
   * Value files are read first, then material files, then floating files; then
   * what code set is laid over them, and this world's changes last, so they
   * have the last word.
   */
  public static void rebuild(final BlockData.Files files, final Map<Identifier, BlockChange> fromCode,
                             final Map<Identifier, FloatingFile> materialsFromCode) {
    // One slot per state id; a slot stays null until some layer writes to that state, and a null
    // slot becomes PLAIN with no floating.
    final Draft[] drafts = new Draft[Block.BLOCK_STATE_REGISTRY.size()];

    readValueFiles(files.values(), drafts);
    readMaterialFiles(files.materials(), drafts);

    // Materials made in code go in first, so a floating file with the same name replaces them;
    // changes laid on later look materials up here by name.
    final Map<Identifier, FloatingFile.Named> floatingByName = new TreeMap<>();
    materialsFromCode.forEach((name, made) -> floatingByName.put(name, new FloatingFile.Named(name, made)));
    readFloatingFiles(files.floating(), drafts, floatingByName);

    // Code changes before this world's, so that a world setting beats a code setting for the same
    // block.
    layChanges("code", fromCode, drafts, floatingByName);
    layChanges("this world", files.world(), drafts, floatingByName);

    final BlockValues[] values = new BlockValues[drafts.length];
    final FloatingBlock[] floating = new FloatingBlock[drafts.length];
    for (int id = 0; id < drafts.length; id++) {
      values[id] = drafts[id] == null ? PLAIN : drafts[id].done();
      floating[id] = drafts[id] == null ? null : drafts[id].floating;
    }

    // A single write publishes both arrays together, so readers never see values from one build
    // and floating from another.
    BlockTable.columns = new Columns(values, floating);
  }

  /** The spin weight of a block, or null when it has no body. */
  @Nullable
  public static Vec3 spinWeightAt(final BlockGetter blocks, final BlockPos at, final BlockState state) {
    // A block with no body gives null whatever its table entry says.
    return BlockShapes.hasBody(blocks, state) ? of(state).spinWeight() : null;
  }

  /** The weight of a block, 0 when it has no body. */
  public static double weightAt(final BlockGetter blocks, final BlockPos at, final BlockState state) {
    // A block with no body weighs 0 whatever its table entry says.
    return BlockShapes.hasBody(blocks, state) ? of(state).weight() : 0.0;
  }

  /** The blocks the entries name, with tags opened into their members; names that do not exist are added to missing. */
  private static List<Block> blocksNamed(final List<String> entries, final Set<String> missing) {
    final List<Block> found = new ArrayList<>();
    for (final String entry : entries) {
      final Identifier id = ValueFile.idIn(entry);

      // Tags are opened on every rebuild, so blocks added to a tag are picked up.
      if (ValueFile.isTag(entry)) {
        // A tag that does not exist adds no blocks and is not reported.
        BuiltInRegistries.BLOCK.get(TagKey.create(Registries.BLOCK, id))
          .ifPresent(tagged -> tagged.forEach(member -> found.add(member.value())));
        continue;
      }

      // Names in namespaces that are not loaded are dropped without a warning.
      if (BuiltInRegistries.BLOCK.containsKey(id)) {
        found.add(BuiltInRegistries.BLOCK.getValue(id));
      } else if (FabricLoader.getInstance().isModLoaded(id.getNamespace()) || "minecraft".equals(id.getNamespace())) {
        // Only names from loaded namespaces are reported; the others belong
        // to mods that are not installed.
        missing.add(entry);
      }
    }
    return found;
  }

  private static Draft draftOf(final Draft[] drafts, final BlockState state) {
    final int id = Block.BLOCK_STATE_REGISTRY.getId(state);
    if (drafts[id] == null) {
      drafts[id] = new Draft();
    }
    return drafts[id];
  }

  private static void layChanges(final String from, final Map<Identifier, BlockChange> changes, final Draft[] drafts,
                                 final Map<Identifier ,FloatingFile.Named> floatingByName) {
    final Set<Identifier> unknown = new TreeSet<>();
    // Copied into a TreeMap so changes are laid in name order; names that are not registered
    // blocks are skipped without a warning.
    new TreeMap<>(changes).forEach((name, change) ->
      BuiltInRegistries.BLOCK.getOptional(name).ifPresent(block -> {
        for (final BlockState state : block.getStateDefinition().getPossibleStates()) {
          // Floating names the change gives that are not in floatingByName are gathered in unknown
          // and logged once below.
          change.writeInto(state, draftOf(drafts, state), floatingByName, unknown::add);
        }
      }));

    if (!unknown.isEmpty()) {
      Engine.LOGGER.warn("Block values set by {} name floating materials that do not exist: {}", from, unknown);
    }
  }

  private static void readFloatingFiles(final Map<Identifier, FloatingFile> floatingFiles, final Draft[] drafts,
                                        final Map<Identifier, FloatingFile.Named> floatingByName) {
    // Later files overwrite the floating of states that earlier files already set.
    final Map<Identifier, FloatingFile> inOrder = new TreeMap<>(DataOrder.ENGINE_FIRST);
    inOrder.putAll(floatingFiles);
    for (final Map.Entry<Identifier, FloatingFile> file : inOrder.entrySet()) {
      final FloatingFile.Named by = new FloatingFile.Named(file.getKey(), file.getValue());
      // Entered under the file's id, replacing a material of the same name made in code.
      floatingByName.put(file.getKey(), by);

      final Set<String> missing = new TreeSet<>();
      file.getValue().blocks().forEach((name, share) -> {
        final FloatingBlock block = new FloatingBlock(by, share);
        for (final Block target : blocksNamed(List.of(name), missing)) {
          for (final BlockState state : target.getStateDefinition().getPossibleStates()) {
            draftOf(drafts, state).floating = block;
          }
        }
      });

      file.getValue().slabs().forEach((name, share) -> {
        final FloatingBlock half = new FloatingBlock(by, share);
        // A double slab is two halves, so it floats as twice the share: a share of 0.5 gives 1.0.
        final FloatingBlock whole = new FloatingBlock(by, share * 2.0);
        for (final Block target : blocksNamed(List.of(name), missing)) {
          for (final BlockState state : target.getStateDefinition().getPossibleStates()) {
            draftOf(drafts, state).floating = ValueFile.has(state, "type", "double") ? whole : half;
          }
        }
      });

      warnMissing(file.getKey(), missing);
    }
  }

  private static void readMaterialFiles(final Map<Identifier, MaterialFile> materialFiles, final Draft[] drafts) {
    final Map<Identifier, MaterialFile> inOrder = new TreeMap<>(DataOrder.ENGINE_FIRST);
    inOrder.putAll(materialFiles);
    for (final Map.Entry<Identifier, MaterialFile> file : inOrder.entrySet()) {
      final Set<String> missing = new TreeSet<>();
      // Name order, so that when two names reach the same block, the later name wins the same way
      // on every rebuild.
      new TreeMap<>(file.getValue().blocks()).forEach((name, part) -> {
        final MaterialFile.Material material = file.getValue().materials().get(part.of());
        // A block whose material is not in this file is reported with the material it names and
        // left as earlier layers wrote it.
        if (material == null) {
          missing.add(name + " (made of " + part.of() + ")");
          return;
        }
        for (final Block block : blocksNamed(List.of(name), missing)) {
          for (final BlockState state : block.getStateDefinition().getPossibleStates()) {
            part.writeInto(state, material, draftOf(drafts, state));
          }
        }
      });
      warnMissing(file.getKey(), missing);
    }
  }

  private static void readValueFiles(final Map<Identifier, ValueFile> valueFiles, final Draft[] drafts) {
    final List<Map.Entry<Identifier, ValueFile>> inOrder = new ArrayList<>(valueFiles.entrySet());
    inOrder.sort(FIRST_TO_LAST);
    for (final Map.Entry<Identifier, ValueFile> file : inOrder) {
      final Set<String> missing = new TreeSet<>();
      for (final ValueFile.Group group : file.getValue().groups()) {
        for (final Block block : blocksNamed(group.blocks(), missing)) {
          for (final BlockState state : block.getStateDefinition().getPossibleStates()) {
            group.writeInto(state, draftOf(drafts, state));
          }
        }
      }
      warnMissing(file.getKey(), missing);
    }
  }

  private static void warnMissing(final Identifier file, final Set<String> missing) {
    if (!missing.isEmpty()) {
      Engine.LOGGER.warn("Physics data file {} names blocks that do not exist: {}", file, missing);
    }
  }

  /** A block state's data while it is still being written; mutable, because later layers overwrite earlier ones. */
  static final class Draft {
    /**
     * Starts from PLAIN, so a layer that sets only some values leaves the rest plain.
     */
    double weight = PLAIN.weight();
    Vec3 spinWeight = PLAIN.spinWeight();
    double fill = PLAIN.fill();
    double bounce = PLAIN.bounce();
    double grip = PLAIN.grip();
    boolean shatters = PLAIN.shatters();
    @Nullable FloatingBlock floating;

    /**
     * Only the floating field decides floatsAs and floatShare; without it they are PLAIN's.
     */
    BlockValues done() {
      return this.floating == null
              ? new BlockValues(this.weight, this.spinWeight, this.fill, this.bounce, this.grip, this.shatters, PLAIN.floatsAs(), PLAIN.floatShare())
              : new BlockValues(this.weight, this.spinWeight, this.fill, this.bounce, this.grip, this.shatters, this.floating.by().id(), this.floating.share());
    }
  }
}
