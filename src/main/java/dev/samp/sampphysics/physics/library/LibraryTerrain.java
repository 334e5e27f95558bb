/*
 * Encodes world blocks as voxel cells for the native scene, each cell joining a block's material
 * info from CellCodes with a burial class from OPEN to BURIED. load fills a whole section in two
 * passes: first the info of every block, then each block's class from which neighbors fill their
 * cells along each axis. It then hands the cell array to the native scene, while blockChanged
 * re-sends one block and its six neighbors. load and drop keep the set of loaded sections so that
 * valuesChanged can reload only the sections that may hold a state whose info changed. The info
 * and cell arrays and the two mutable positions are reused across calls, so calls must not
 * overlap.
 */
package dev.samp.sampphysics.physics.library;

import dev.samp.sampphysics.bridge.NativeScene;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.physics.Terrain;
import dev.samp.sampphysics.physics.blocks.BlockShapes;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * The world's terrain, fed to the native scene as voxel cells: every block stores its
 * material info together with its open/face/edge/corner/buried class.
 */
final class LibraryTerrain implements Terrain {

  static final int OPEN = 0;
  static final int FACE = 1;
  static final int EDGE = 2;
  static final int CORNER = 3;
  static final int BURIED = 4;

  /**
   * Indexed by how many axes have both neighbors filling their cell: none gives CORNER, one EDGE,
   * two FACE and all three BURIED.
   */
  private static final int[] BY_CLOSED_AXES = {CORNER, EDGE, FACE, BURIED};

  private static final Direction[] SIDES = Direction.values();
  private static final Direction.Axis[] AXES = Direction.Axis.VALUES;

  private final LibraryScene scene;
  private final ServerLevel world;
  private final FastBlockAccess blocks;
  /**
   * Info of each block in the section being filled, indexed x | z << 4 | y << 8, so the second
   * pass of fill reads inside neighbors without world lookups.
   */
  private final int[] infos = new int[NativeScene.CELLS];
  /**
   * Encoded cells of the section handed to the native scene by load; all zero for an air-only
   * section.
   */
  private final int[] cells = new int[NativeScene.CELLS];
  private final BlockPos.MutableBlockPos spot = new BlockPos.MutableBlockPos();
  private final BlockPos.MutableBlockPos side = new BlockPos.MutableBlockPos();
  /**
   * Packed positions of the sections currently loaded into the native scene, walked by
   * valuesChanged.
   */
  private final LongOpenHashSet loaded = new LongOpenHashSet();
  private CellCodes codes;

  LibraryTerrain(LibraryScene scene, ServerLevel world, FastBlockAccess blocks) {
    this.scene = scene;
    this.world = world;
    this.blocks = blocks;
  }

  @Override
  public void blockChanged(SectionPos section, int x, int y, int z, BlockState now) {
    int bx = (section.x() << 4) + x;
    int by = (section.y() << 4) + y;
    int bz = (section.z() << 4) + z;
    NativeScene library = scene.library();
    // Each neighbor is re-sent because its class depends on whether the changed block fills its
    // cell.
    for (var dir : SIDES) {
      int sx = bx + dir.getStepX();
      int sy = by + dir.getStepY();
      int sz = bz + dir.getStepZ();
      library.block(sx, sy, sz,
          CellCodes.cell(burial(sx, sy, sz), codes().info(world.getBlockState(spot.set(sx, sy, sz)))));
    }
    // The block's own info comes from the supplied state, while its class comes from burial.
    library.block(bx, by, bz,
        CellCodes.cell(burial(bx, by, bz), codes().info(now)));
  }

  @Override
  public void drop(int sx, int sy, int sz) {
    loaded.remove(SectionPos.asLong(sx, sy, sz));
    scene.library().dropChunk(sx, sy, sz);
  }

  @Override
  public void forgetCachedChunk() {
    blocks.forgetChunk();
  }

  @Override
  public void load(LevelChunkSection section, int sx, int sy, int sz, boolean ownedByPod) {
    blocks.forgetChunk();
    if (section.hasOnlyAir()) {
      Arrays.fill(cells, 0);
    } else {
      fill(SectionPos.of(sx, sy, sz), blocks.getChunk(sx, sz));
    }
    // The flag is true when the section's column lies in no home zone of the grid.
    scene.library().chunk(sx, sy, sz, PodGrid.forLevel(world).homeZone(sx, sz) == null, cells);
    loaded.add(SectionPos.asLong(sx, sy, sz));
  }

  @Override
  public void valuesChanged() {
    if (codes == null) {
      return;
    }
    Set<BlockState> changed = codes.refresh();
    if (changed.isEmpty()) {
      return;
    }
    // Rebuild only the loaded sections that may hold one of the changed states.
    for (long packed : loaded.toLongArray()) {
      int sx = SectionPos.x(packed);
      int sy = SectionPos.y(packed);
      int sz = SectionPos.z(packed);
      int idx = world.getSectionIndexFromSectionY(sy);
      LevelChunk chunk = world.getChunkSource().getChunkNow(sx, sz);
      // Sections whose chunk is not loaded right now, or whose y is outside the world's section
      // range, are skipped and keep their old cells.
      if (chunk == null || idx < 0 || idx >= world.getSectionsCount()) {
        continue;
      }
      var section = chunk.getSection(idx);
      if (section.maybeHas(changed::contains)) {
        load(section, sx, sy, sz, false);
      }
    }
  }

  /**
   * Thuds reads the struck block at a contact cell through this.
   */
  BlockState stateAt(BlockPos at) {
    return blocks.getBlockState(at);
  }

  private int burial(int x, int y, int z) {
    int info = codes().info(blocks.getBlockState(spot.set(x, y, z)));
    int alone = burialAlone(info);
    if (alone >= 0) {
      return alone; // decided by the block itself, without its neighbors
    }
    int closed = 0;
    for (var axis : AXES) {
      int dx = axis.choose(1, 0, 0);
      int dy = axis.choose(0, 1, 0);
      int dz = axis.choose(0, 0, 1);
      // With a null chunk, fullAt always uses the general block lookup.
      boolean negative = fullAt(x, z, x - dx, y - dy, z - dz, null);
      boolean positive = fullAt(x, z, x + dx, y + dy, z + dz, null);
      if (negative && positive) {
        closed++;
      }
    }
    return BY_CLOSED_AXES[closed];
  }

  /**
   * Returns -1 only when bits 1 and 2 are set and bit 4 is clear; then the neighbors decide.
   */
  private static int burialAlone(int info) {
    if ((info & CellCodes.SURFACE) != 0) {
      return CORNER;
    }
    if ((info & CellCodes.BODY) == 0) {
      return OPEN;
    }
    return (info & CellCodes.FULL) == 0 ? CORNER : -1;
  }

  /**
   * Same classification as burial, for the block at local (lx, ly, lz) and index i of the section
   * whose origin is (x, y, z).
   */
  private int burialInSection(
      int i, int lx, int ly, int lz, int x, int y, int z, LevelChunk chunk) {
    // Neighbors inside the section come from the precomputed infos; outside it they
    // query the world.
    int alone = burialAlone(infos[i]);
    if (alone >= 0) {
      return alone;
    }
    int closed = 0;
    for (var axis : AXES) {
      int dx = axis.choose(1, 0, 0);
      int dy = axis.choose(0, 1, 0);
      int dz = axis.choose(0, 0, 1);
      boolean negative = fullNear(lx - dx, ly - dy, lz - dz, x, y, z, chunk);
      boolean positive = fullNear(lx + dx, ly + dy, lz + dz, x, y, z, chunk);
      if (negative && positive) {
        closed++;
      }
    }
    return BY_CLOSED_AXES[closed];
  }

  /**
   * Created on first use and kept, so valuesChanged does nothing until some block has been
   * encoded.
   */
  private CellCodes codes() {
    if (codes == null) {
      codes = new CellCodes(scene.library(), blocks);
    }
    return codes;
  }

  private void fill(SectionPos section, LevelChunk chunk) {
    int ox = section.minBlockX();
    int oy = section.minBlockY();
    int oz = section.minBlockZ();
    // Decodes i as x = i & 15, z = (i >> 4) & 15, y = i >> 8; for example, i = 0x123 is x 3, z 2,
    // y 1.
    for (int i = 0; i < NativeScene.CELLS; i++) {
      infos[i] = codes().info(blocks.getBlockState(
          chunk, spot.set(ox + (i & 15), oy + (i >> 8), oz + ((i >> 4) & 15))));
    }
    // Starts only after every info is set, since burialInSection reads neighbors from infos.
    for (int lx = 0; lx < 16; lx++) {
      for (int lz = 0; lz < 16; lz++) {
        for (int ly = 0; ly < 16; ly++) {
          int i = lx | (lz << 4) | (ly << 8);
          cells[i] = CellCodes.cell(burialInSection(i, lx, ly, lz, ox, oy, oz, chunk), infos[i]);
        }
      }
    }
  }

  private boolean fullAt(
      int cx, int cz, int x, int y, int z, @Nullable LevelChunk chunk) {
    // Reads from the given chunk only when the target is in the same column as (cx, cz); for cx =
    // 31 and x = 32, 31 >> 4 = 1 but 32 >> 4 = 2, so the general lookup is used.
    boolean direct = chunk != null && (x >> 4) == (cx >> 4) && (z >> 4) == (cz >> 4);
    side.set(x, y, z);
    return BlockShapes.fillsCell(
        blocks,
        direct ? blocks.getBlockState(chunk, side) : blocks.getBlockState(side));
  }

  private boolean fullNear(
      int lx, int ly, int lz, int ox, int oy, int oz, LevelChunk chunk) {
    // A coordinate of -1 has every bit above the low four set, and 16 sets bit 4, so either one
    // falls through to fullAt.
    if (((lx | ly | lz) & ~15) == 0) { // all three lie within 0..15, inside the section
      return (infos[lx | (lz << 4) | (ly << 8)] & CellCodes.FULL) != 0;
    }
    return fullAt(ox, oz, ox + lx, oy + ly, oz + lz, chunk);
  }
}
