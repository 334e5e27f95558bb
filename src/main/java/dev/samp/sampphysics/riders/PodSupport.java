/*
 * Finds the first push-out that lifts an entity's axis-aligned box off a pod block at or below its
 * feet. Each nearby pod is visited in turn. The box is mapped into the pod's zone to pick
 * candidate block cells. Each merged collision part of each cell is placed back in world space as
 * a turned box and tested against the entity box, which is turned to the pod's hit-box yaw. The
 * first push-out that is non-zero and has no component of Double.MAX_VALUE ends the search.
 */
package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.ScratchVectors;
import dev.samp.sampphysics.geometry.TurnedBox;
import dev.samp.sampphysics.geometry.shapes.ShapeBoxesExtra;
import dev.samp.sampphysics.grid.PodCollisions;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.LevelState;
import dev.samp.sampphysics.world.Where;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Finds the push-out that lifts an entity's box off the pod blocks beneath it.
 */
public class PodSupport {
    /**
     * @param vehicleBB the entity's collision box
     * @return the push-out out of the first pod block found under the box; or null if there is none
     */
    public static Vector3d supportFor(Level world, AABB vehicleBB) {
        // Only pods overlapping the entity box after Bounds.grow(1.05) are searched.
        Iterable<Pod> pods = Where.overlapping(world, new Bounds(vehicleBB).grow(1.05));

        // The per-level scratch attitude is shared, so it is reset to identity before the entity's
        // turned box takes it; it is rewritten again for each pod below.
        ScratchVectors scratch = LevelState.of(world).scratch();
        scratch.entityBoxAttitude.identity();
        
        // Centred on the box with its full height but 0.1 narrower in x and z, matching the 0.05
        // shrink per side used when choosing cells: a 0.6-wide box becomes 0.5 wide.
        TurnedBox vehicleBody = new TurnedBox(
            (vehicleBB.minX + vehicleBB.maxX) / 2,
            (vehicleBB.minY + vehicleBB.maxY) / 2,
            (vehicleBB.minZ + vehicleBB.maxZ) / 2,
            vehicleBB.getXsize() - 0.1,
            vehicleBB.getYsize(),
            vehicleBB.getZsize() - 0.1,
            scratch.entityBoxAttitude,
            scratch
        );
        // One block box, one bounds and three vectors are reused for every part; the returned
        // push-out is a fresh vector on each call.
        TurnedBox blockBody = new TurnedBox(scratch);
        Bounds blockAABB = new Bounds();

        Matrix4d matrix = new Matrix4d();
        Vector3d middle = new Vector3d();
        Vector3d pushOutOf = new Vector3d();

        for (Pod pod : pods) {
            Pose lastPose = pod.lastPose();
            
            // the box in the pod's zone, reaching one block further down
            blockAABB
                .set(vehicleBB)
                .grow(-0.05, 0, -0.05)
                .toZone(lastPose, matrix);

            // Lowering minY by one brings the cell under the feet into range, and the range start
            // subtracts one more, so two cells below the zone box's bottom are scanned.
            blockAABB.minY -= 1;

            Iterable<BlockPos> blocks = BlockPos.betweenClosed(
                BlockPos.containing(blockAABB.minX, blockAABB.minY - 1, blockAABB.minZ),
                BlockPos.containing(blockAABB.maxX, blockAABB.maxY, blockAABB.maxZ)
            );

            // Every part in this pod shares the pod's rotation.
            blockBody.getAttitude().set(lastPose.rotation());
            
            // The entity box is re-yawed for each pod with PodCollisions.hitBoxYaw, writing into
            // the shared scratch attitude.
            vehicleBody.setAttitude(scratch.entityBoxAttitude.identity().rotateY(PodCollisions.hitBoxYaw(lastPose)));

            for (BlockPos pos : blocks) {
                BlockState state = world.getBlockState(pos);
                VoxelShape shape = state.getCollisionShape(world, pos);

                // Air cells are skipped; other cells are split into the merged boxes of their
                // collision shape, and an empty iterator simply ends the inner loop.
                if (state.isAir()) continue;

                Iterator<Bounds> parts = ((ShapeBoxesExtra)shape).sampphysics$mergedBoxes();

                while (parts.hasNext()) {
                    Bounds part = parts.next();
                    
                    part.middle(middle);
                    // A part's centre is taken in zone block coordinates and mapped to world space
                    // with the pod's last pose; its size comes from the part's extent.
                    lastPose.toWorld(blockBody.getPosition().set(
                        pos.getX() + middle.x,
                        pos.getY() + middle.y,
                        pos.getZ() + middle.z
                    ));

                    part.extent(blockBody.getDimensions());

                    TurnedBox.pushOut(vehicleBody, blockBody, pushOutOf);

                    // A zero push-out means no overlap, and any Double.MAX_VALUE component is also
                    // rejected; the first accepted one is returned, not the largest.
                    if (
                        pushOutOf.lengthSquared() > 0 &&
                        pushOutOf.x() != Double.MAX_VALUE &&
                        pushOutOf.y() != Double.MAX_VALUE &&
                        pushOutOf.z() != Double.MAX_VALUE
                    ) {
                        return pushOutOf;
                    }
                }
            }
        }

        // Null when no pod is near, or when no block part gives an accepted push-out.
        return null;
    }
}
