package dev.samp.sampphysics.world;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.ScratchVectors;
import dev.samp.sampphysics.geometry.TurnedBox;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.pod.Pod;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Helpers that take pods into account when the game asks about blocks: covering, drops, fluids,
 * placement, touching and vines.
 */
public final class BlocksOnPods {
    /**
     * How far a turned block's corner can reach past the box of an unturned one
     */
    private static final double CORNER_REACH = 0.36602540380000004;

    private BlocksOnPods() {
    }

    /**
     * True if the block at the position, taken into the world, overlaps a solid block in another pod's zone
     */
    public static boolean coveredByAnotherPod(final Level level, final BlockPos pos) {
        final Pod own = Where.pod(level, pos);
        // A block in a pod is taken into the world at its centre, then floored to the world block
        // holding that point.
        final BlockPos worldPos = own == null ? pos : BlockPos.containing(own.pose().toWorld(Vec3.atCenterOf(pos)));

        for (final Pod other : Where.overlapping(level, new Bounds(worldPos))) {
            // The block's own pod is left out, so only other pods can cover it.
            if (other == own)
                continue;

            // The world block's box is carried into the other pod's zone, where that pod's blocks
            // sit at their stored positions.
            final Bounds inZone = new Bounds(worldPos).toZone(other.pose());

            for (final BlockPos cell : BlockPos.betweenClosed(BlockPos.containing(inZone.minX, inZone.minY, inZone.minZ), BlockPos.containing(inZone.maxX, inZone.maxY, inZone.maxZ))) {
                // Any block that cannot be replaced counts as cover; air and replaceable blocks do
                // not.
                if (!level.getBlockState(cell).canBeReplaced())
                    return true;
            }
        }

        return false;
    }

    /**
     * Turns a drop's motion with the pod it drops from
     */
    public static Supplier<ItemEntity> dropTurnedWithPod(final Level level, final BlockPos pos, final Supplier<ItemEntity> drop) {
        final Pod pod = Where.pod(level, pos);
        // Outside a pod the drop is handed back unchanged.
        if (pod == null)
            return drop;
        // The pod is looked up once, here; the motion is only changed when the supplier is called.
        return () -> {
            final ItemEntity item = drop.get();
            item.setDeltaMovement(pod.pose().directionToZone(item.getDeltaMovement()));
            return item;
        };
    }

    /**
     * Whether fluid reaching a position in a pod has a non-air block below it inside the pod's zone
     */
    public static boolean fluidRestsOnPod(final BlockGetter getter, final BlockPos to) {
        // Getters that are not a Level, and positions outside any pod, always count as resting.
        if (!(getter instanceof final Level level))
            return true;

        final Pod pod = Where.pod(level, to);
        if (pod == null)
            return true;

        final BlockBounds extent = pod.zone().getBoundingBox();
        BlockPos probe = to;
        // Steps down one block at a time while the current position is inside the zone's box; the
        // first non-air block found ends the walk.
        while (extent.holds(probe.getX(), probe.getY(), probe.getZ())) {
            probe = probe.below();
            if (!getter.getBlockState(probe).isAir())
                return true;
        }
        return false;
    }

    /**
     * Whether a block being placed is stopped by blocks of the world or of a pod turned some other way
     *
     * @return true if a block is in the way
     */
    public static boolean placementBlocked(final BlockPlaceContext placing, final boolean replaceClicked) {
        final Level level = placing.getLevel();
        final BlockPos spot = placing.getClickedPos();
        final Pod home = Where.pod(level, spot);

        final Bounds placed = new Bounds(spot);
        final Vector3d placedMiddle = new Vector3d(spot.getX() + 0.5, spot.getY() + 0.5, spot.getZ() + 0.5);
        final Quaterniond placedTurn = new Quaterniond();

        // The placed block's middle, turn and box are all carried into the world, so every later
        // test works in world coordinates.
        if (home != null) {
            home.pose().toWorld(placedMiddle);
            placedTurn.set(home.pose().rotation());

            placed.toWorld(home.pose());
        }

        final ScratchVectors scratch = LevelState.of(level).scratch();
        for (final Pod other : Where.overlapping(level, placed)) {
            // The home pod is left out here.
            if (other == home)
                continue;

            if (overlapsBlocksOf(placing, replaceClicked, other, placed, placedMiddle, placedTurn, scratch))
                return true;
        }

        // A null pod means the blocks of the world itself are checked last.
        return overlapsBlocksOf(placing, replaceClicked, null, placed, placedMiddle, placedTurn, scratch);
    }

    /**
     * Whether the entity's box, taken into a nearby pod's zone, touches the shape
     *
     * @return true if the shape and the box overlap
     */
    public static boolean touchesInZone(final VoxelShape shape, final Entity entity) {
        final AABB box = entity.getBoundingBox();
        // Pods are looked up around the entity's box grown by 1.5, so pods just past its edge are
        // still tried.
        for (final Pod pod : Where.overlapping(entity.level(), new Bounds(box).grow(1.5))) {
            // The box is shrunk by 0.046875 after being carried into the zone, before it is tested
            // against the shape.
            final Bounds inZone = new Bounds(box).toZone(pod.pose()).grow(-0.046875);

            if (Shapes.joinIsNotEmpty(shape, Shapes.create(inZone.aabb()), BooleanOp.AND))
                return true;
        }

        return false;
    }

    /**
     * Whether a vine spreading to the target stays inside the zone of its pod
     *
     * @return true when no pod holds the vine or the target is inside the pod's zone
     */
    public static boolean vineStaysInPod(final Level level, final BlockPos vine, final BlockPos target) {
        final Pod pod = Where.pod(level, vine);
        // Without a pod the vine is not limited.
        return pod == null || pod.zone().getBoundingBox().holds(target.getX(), target.getY(), target.getZ());
    }

    private static boolean boxesOverlap(@Nullable final Pod other, final BlockPos pos, final Vector3d placedMiddle, final Quaterniond placedTurn, final ScratchVectors scratch) {
        final Vector3d middle = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        final Quaterniond turn = new Quaterniond();
        if (other != null) {
            other.pose().toWorld(middle);
            turn.set(other.pose().rotation());
        }

        // Both boxes are single blocks; a null pod leaves the existing block unturned at its world
        // position.
        final TurnedBox existing = new TurnedBox(middle, Vectors.ALL_ONES, turn, scratch);

        final TurnedBox incoming = new TurnedBox(placedMiddle, Vectors.ALL_ONES, placedTurn, scratch);

        // Small push-outs are not counted as overlap. For example, a push of 0.2 gives 0.04 and
        // does not block; 0.25 gives 0.0625 and does.
        return TurnedBox.pushOut(existing, incoming).lengthSquared() > 0.05;
    }

    private static boolean overlapsBlocksOf(final BlockPlaceContext placing, final boolean replaceClicked, @Nullable final Pod other, final Bounds placed, final Vector3d placedMiddle, final Quaterniond placedTurn, final ScratchVectors scratch) {
        // Grown by CORNER_REACH so blocks whose turned corners could reach the placed block are
        // included.
        final Bounds near = new Bounds().exactly(placed).grow(CORNER_REACH);
        // For a pod, the cells are scanned in its zone; with a null pod they are scanned in the
        // world.
        if (other != null)
            near.toZone(other.pose());

        final Level level = placing.getLevel();
        for (final BlockPos pos : BlockPos.betweenClosed(Mth.floor(near.minX), Mth.floor(near.minY), Mth.floor(near.minZ), Mth.floor(near.maxX), Mth.floor(near.maxY), Mth.floor(near.maxZ))) {
            // When replaceClicked is true every cell counts as replaceable, so this always returns
            // false.
            final boolean replaceable = replaceClicked || level.getBlockState(pos).canBeReplaced(placing);

            if (!replaceable && boxesOverlap(other, pos, placedMiddle, placedTurn, scratch))
                return true;
        }

        return false;
    }

}
