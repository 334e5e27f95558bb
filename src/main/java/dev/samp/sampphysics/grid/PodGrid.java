package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.LevelPods;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.kit.FilteredWalk;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.zone.HiddenChunkHolder;
import dev.samp.sampphysics.zone.PodContainerExtra;
import dev.samp.sampphysics.zone.Zone;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;
import org.joml.Vector3dc;

/**
 * The pods of one {@link Level level} on one side, set up through {@link Engine}.
 */
public abstract class PodGrid implements LevelPods {
  public static final int DEFAULT_SIDE_BITS = 7;
  public static final int DEFAULT_ZONE_BITS = 7;
  public static final int DEFAULT_CORNER = 10_000;

  private final Level level;
  private final ZoneCells cells;
  /** The loaded pods, in the order they were added. */
  private final List<Pod> loaded;
  /** The pods by ID. */
  private final Map<UUID, Pod> loadedById;
  /**
   * Replaced by a fresh immutable copy on every add and remove. Volatile makes the new list
   * visible to other threads, which can iterate it without locking while loaded changes.
   */
  private volatile List<Pod> shared;

  protected PodGrid(Level level, int sideBits, int zoneBits, int cornerX, int cornerZ) {
    this.level = level;
    cells = new ZoneCells(sideBits, zoneBits, cornerX, cornerZ);
    loaded = new ReferenceArrayList<>();
    loadedById = new Object2ObjectOpenHashMap<>();
    shared = List.of();
  }

  /** Attaches a freshly loaded chunk to the zone it belongs to. */
  public void addLoadedChunk(ChunkPos column, LevelChunk fresh) {
    // Chunks outside the grid are ignored here. Chunks inside it on a cell no pod owns are logged
    // and dropped.
    if (!withinGrid(column)) {
      return;
    }
    Zone home = homeZone(column);
    if (home == null) {
      Engine.LOGGER.error("Chunk {}, {} belongs to a zone no pod owns, leaving it out",
          cells.cellX(column.x()), cells.cellZ(column.z()));
      return;
    }
    ChunkPos inZone = home.relativeChunk(column);
    // A second chunk for the same column is an error rather than a replacement.
    if (home.chunkHolderAt(inZone) != null) {
      throw new IllegalStateException("The zone holds a chunk already at " + column);
    }
    home.attachChunk(inZone, HiddenChunkHolder.create(fresh.getLevel(), column, home.getLightEngine(),
        fresh), false);
  }

  /** Claims the first free cell for a brand new {@link Pod}. */
  public Pod addNewPod(Pose start) {
    Vector2i open = cells.firstOpen();
    if (open == null) {
      throw new IllegalStateException("The zone grid is full, there is no room for another pod");
    }
    return addPodAt(UUID.randomUUID(), open.x, open.y, start);
  }

  /** Creates a new {@link Pod} at a specific cell, seeded with the given state. */
  public Pod addPodAt(UUID id, int cellX, int cellZ, Pose start) {
    if (cells.podAt(cellX, cellZ) != null) {
      throw new IllegalArgumentException("That zone is taken already: " + cellX + ", " + cellZ);
    }
    if (!cells.inside(cellX, cellZ)) {
      throw new IllegalArgumentException("The zone grid does not reach that far: " + cellX + ", " + cellZ);
    }
    // make takes zone coordinates, and cells take cell coordinates. With corner 10,000, cell (3,
    // 5) is zone (10,003, 10,005); removePod undoes this by subtracting the corner.
    Pod made = make(cellX + cells.cornerX(), cellZ + cells.cornerZ(), start, id);
    // The pod is in the cells, the list, the snapshot and the id map before joined runs. A reused
    // id replaces the map entry, leaving the older pod unheld.
    cells.fill(cellX, cellZ, made);
    loaded.add(made);
    // Copied on every add, O(n) per pod.
    shared = List.copyOf(loaded);
    loadedById.put(made.id(), made);
    joined(made);
    return made;
  }

  /** Same as {@link #allPods()}. */
  @Override
  public List<? extends Pod> all() {
    return allPods();
  }

  /** An immutable snapshot of the loaded pods. */
  public List<? extends Pod> allPods() {
    return shared;
  }

  @Override
  @Nullable
  public Pod byId(UUID id) {
    return owningPod(id);
  }

  public ZoneCells cells() {
    return cells;
  }

  /** Returns the chunk holder at one chunk column, or {@code null}. */
  @Nullable
  public HiddenChunkHolder chunkHolderAt(ChunkPos column) {
    Zone home = withinGrid(column) ? homeZone(column) : null;
    return home == null ? null : home.chunkHolderAt(home.relativeChunk(column));
  }

  /**
   * Marks live pods with no weights left for removal and removes every pod that is removed.
   */
  public void dropRemovedPods() {
    // Walks a copy because removal changes loaded; pods removed earlier in this pass fail
    // stillHeld and are skipped.
    for (Pod pod : loadedNow()) {
      if (stillHeld(pod)) {
        dropIfDone(pod);
      }
    }
  }

  /** Walks the loaded pods whose box overlaps a region. */
  public Iterable<Pod> findOverlapping(Bounds box) {
    // Lazy: each new iteration reads the snapshot current at that moment and tests enclosing boxes
    // only.
    return () -> new FilteredWalk<>(candidate -> candidate.enclosingBox().overlaps(box), Collections.unmodifiableList(allPods()));
  }

  /** The first free cell, or {@code null} when the grid is full. */
  @Nullable
  public Vector2i firstFreeZone() {
    return cells.firstOpen();
  }

  /**
   * Returns the grid of a level, or {@code null} if it has none.
   */
  @Nullable
  public static PodGrid forLevel(Level level) {
    // Levels that are not PodContainerExtra have no grid.
    return level instanceof PodContainerExtra holder ? holder.sampphysics$zoneContainer() : null;
  }

  /** Returns the server grid of a level, or {@code null} if it has none. */
  @Nullable
  public static ServerPodGrid forLevel(ServerLevel level) {
    // The cast holds for grids from makeFor, which builds a ServerPodGrid for every non-client
    // level.
    return (ServerPodGrid) forLevel((Level) level);
  }

  /**
   * Returns the client grid of a level, or {@code null} if it has none.
   */
  @Nullable
  public static ClientPodGrid forLevel(ClientLevel level) {
    return level instanceof PodContainerExtra holder ? (ClientPodGrid) holder.sampphysics$zoneContainer()
        : null;
  }

  /**
   * Returns the chunk at one chunk column, or {@code null}.
   */
  @Nullable
  public LevelChunk getChunk(ChunkPos column) {
    Zone home = withinGrid(column) ? homeZone(column) : null;
    return home == null ? null : home.getChunk(home.relativeChunk(column));
  }

  public Level getLevel() {
    return level;
  }

  /** Returns the zone size exponent. */
  public int getZoneBits() {
    return cells.zoneBits();
  }

  /** Returns the corner of the grid. */
  public Vector2i gridCorner() {
    return new Vector2i(cells.cornerX(), cells.cornerZ());
  }

  /**
   * Returns the zone of the pod owning one chunk column, or {@code null}.
   */
  @Nullable
  public Zone homeZone(ChunkPos column) {
    return homeZone(column.x(), column.z());
  }

  /**
   * Returns the zone of the pod owning one chunk column, or {@code null}.
   */
  @Nullable
  public Zone homeZone(int chunkX, int chunkZ) {
    Pod pod = cells.podOfChunk(chunkX, chunkZ);
    return pod == null ? null : pod.zone();
  }

  @Override
  public boolean isZoneSpace(BlockPos block) {
    return withinGrid(block);
  }

  /** Builds the grid for a level, a client or server one by its side. */
  public static PodGrid makeFor(Level level) {
    // Both sides use the same defaults, with one corner value for x and z; prepareGrid runs before
    // the grid is returned.
    PodGrid grid = level.isClientSide()
        ? new ClientPodGrid(level, DEFAULT_SIDE_BITS, DEFAULT_ZONE_BITS, DEFAULT_CORNER, DEFAULT_CORNER)
        : new ServerPodGrid(level, DEFAULT_SIDE_BITS, DEFAULT_ZONE_BITS, DEFAULT_CORNER, DEFAULT_CORNER);
    Engine.prepareGrid(level, grid);
    return grid;
  }

  /** The loaded pod with an id, or {@code null}. */
  @Nullable
  public Pod owningPod(UUID id) {
    return loadedById.get(id);
  }

  @Nullable
  public Pod podOfChunk(int chunkX, int chunkZ) {
    return cells.podOfChunk(chunkX, chunkZ);
  }

  /**
   * Removes a pod, the side effects depending on the removal kind.
   *
   * @param leaving the pod to remove.
   * @param why     the kind of removal.
   */
  public void removePod(Pod leaving, RemovalKind why) {
    ChunkPos zone = leaving.zone().zoneCoords;
    // Zone coordinates back to cell coordinates, the inverse of addPodAt.
    int cellX = zone.x() - cells.cornerX();
    int cellZ = zone.z() - cells.cornerZ();
    if (cells.podAt(cellX, cellZ) == null) {
      throw new IllegalStateException("Nothing to remove, no pod owns zone " + cellX + ", " + cellZ);
    }
    // The hooks and onRemove run while the pod is still in the cells, list and id map;
    // afterLeaving runs once it is gone from all of them.
    beforeLeaving(leaving, why);
    leaving(leaving, why);
    leaving.onRemove();
    // The flag is true only for REMOVED.
    cells.empty(cellX, cellZ, why == RemovalKind.REMOVED);
    loaded.remove(leaving);
    shared = List.copyOf(loaded);
    loadedById.remove(leaving.id());
    afterLeaving(leaving, why);
  }

  /** Ticks every loaded pod once, then drops the removed ones. */
  public void tick() {
    // Ticks a copy, skipping pods removed by an earlier pod's tick. Finished pods are dropped only
    // after every pod has ticked, and ticked runs last.
    for (Pod pod : loadedNow()) {
      if (stillHeld(pod)) {
        pod.tick();
      }
    }
    dropRemovedPods();
    ticked();
  }

  /**
   * Returns the online players watching the pod owning one chunk column.
   */
  public List<ServerPlayer> watchersOf(ChunkPos column) {
    Zone home = homeZone(column);
    if (home != null && home.owningPod() instanceof LivePod pod) {
      ObjectList<ServerPlayer> online = new ObjectArrayList<>(pod.audience().players().size());
      for (UUID watcher : pod.audience().players()) {
        // Looks the id up across the whole server, not just this level; offline ids are skipped.
        ServerPlayer found = level.getServer().getPlayerList().getPlayer(watcher);
        if (found != null) {
          online.add(found);
        }
      }
      // Built fresh on every call and read-only. A column with no live pod gives an empty list.
      return ObjectLists.unmodifiable(online);
    }
    return List.of();
  }

  /** Returns whether a chunk column lies inside the grid. */
  public boolean withinGrid(ChunkPos column) {
    return cells.coversChunk(column.x(), column.z());
  }

  public boolean withinGrid(BlockPos block) {
    // blockToSectionCoord shifts right by 4, so block -1 falls in chunk -1.
    return cells.coversChunk(SectionPos.blockToSectionCoord(block.getX()),
        SectionPos.blockToSectionCoord(block.getZ()));
  }

  /** Returns whether a position falls on a chunk the grid covers. */
  public boolean withinGrid(Vector3dc point) {
    // floor comes before the shift: x = -0.5 floors to -1 and lands in chunk -1, where an int cast
    // would give 0.
    return cells.coversChunk(Mth.floor(point.x()) >> 4,
        Mth.floor(point.z()) >> 4);
  }

  /**
   * Returns whether a chunk column lies inside the grid.
   */
  public boolean withinGrid(int chunkX, int chunkZ) {
    return cells.coversChunk(chunkX, chunkZ);
  }

  protected void afterLeaving(Pod gone, RemovalKind why) {

  }

  /** First step of removal. */
  protected void beforeLeaving(Pod leaving, RemovalKind why) {

  }

  protected void joined(Pod pod) {

  }

  /** Called during removal, after {@link #beforeLeaving}. */
  protected void leaving(Pod pod, RemovalKind why) {

  }

  /**
   * Makes a new pod seeded with the given state.
   *
   * @param zoneX the zone's x, its cell plus the grid corner
   * @param zoneZ the zone's z, its cell plus the grid corner
   * @return the new pod, not yet registered here, {@code addPodAt} does that.
   */
  protected abstract Pod make(int zoneX, int zoneZ, Pose start, UUID id);

  /** Runs after every loaded pod ticked. */
  protected void ticked() {

  }

  private void dropIfDone(Pod pod) {
    // Blocks are broken before the pod is marked; the isRemoved check below decides whether it
    // leaves in this same pass.
    if (pod instanceof LivePod body && !body.isRemoved() && body.weights().isEmpty()) {
      body.zone().breakAllBlocks();
      body.markForRemoval();
    }
    if (pod.isRemoved()) {
      removePod(pod, RemovalKind.REMOVED);
    }
  }

  private Pod[] loadedNow() {
    // A copy, so removal during the walk cannot disturb it.
    return loaded.toArray(new Pod[0]);
  }

  // whether the pod is still the one registered under its id
  private boolean stillHeld(Pod pod) {
    // False for a pod already removed, or for one whose id a later add took over.
    return loadedById.get(pod.id()) == pod;
  }
}
