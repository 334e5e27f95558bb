/*
 * Builds the vertices of the shadow an entity casts on the blocks of nearby pods. onPods spans a
 * world box around and below the feet, turns it into the frame of each overlapping pod and visits
 * every cell inside. addBlock keeps only visible, full-collision, lit blocks and emits a quad for
 * each uncovered, upward-facing side toward the feet, fading with depth.
 */
package dev.samp.sampphysics.riders.drawing;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.TurnedBox;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Where;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.Lightmap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public final class EntityShadows {
   /**
    * Least dot product of a side's world normal with up; 0.6 drops sides tilted more than about 53
    * degrees from vertical.
    */
   private static final double FACING_UP = 0.6;
   private static final Direction[] FACES = Direction.values();

   private EntityShadows() {
   }

   public static List<ShadowVertex> onPods(Entity entity, float weight, float partialTicks, float radius) {
      Vec3 origin = entity.getPosition(partialTicks);

      final Vec3 feet = origin;
      // Depth of the reach below the feet: weight 0.2 and radius 0.5 give min(0.4, 0.5) * 3 = 1.2
      // blocks; the reach stops 0.2 above the feet.
      float depth = Math.min(weight / 0.5F, radius) * 3.0F;
      Bounds reach = new Bounds(feet.x - radius, feet.y - depth, feet.z - radius, feet.x + radius, feet.y + 0.2, feet.z + radius);

      Level world = entity.level();
      List<ShadowVertex> vertices = new ArrayList<>();
      Bounds local = new Bounds();
      for (Pod pod : Where.overlapping(world, reach)) {
         Pose pose = ((DrawnPod) pod).drawnPose();

         // The pod-frame box enclosing the world reach; its floored corners give an inclusive cell
         // range, so a span from 1.3 to 2.7 visits cells 1 and 2.
         local.fitAround(pose.matrix(new Matrix4d()).invertAffine(), reach);
         for (BlockPos cell : BlockPos.betweenClosed(
            Mth.floor(local.minX),
            Mth.floor(local.minY),
            Mth.floor(local.minZ),
            Mth.floor(local.maxX),
            Mth.floor(local.maxY),
            Mth.floor(local.maxZ)
         )) {
            addBlock(vertices, world, entity, cell, pose, feet, origin, weight, radius);
         }
      }

      return vertices;
   }

   private static void addBlock(
      List<ShadowVertex> vertices,
      Level level,
      Entity entity,
      BlockPos cell,
      Pose pose,
      Vec3 feet,
      Vec3 origin,
      float weight,
      float radius
   ) {
      BlockState state = level.getBlockState(cell);
      // Light is read at the entity's own block, so every cell gets the same value; 3 or less
      // casts nothing.
      int brightness = level.getMaxLocalRawBrightness(entity.blockPosition());
      if (state.getRenderShape() == RenderShape.INVISIBLE
         || brightness <= 3
         || !state.isCollisionShapeFullBlock(level, cell)) {
         return;
      }

      VoxelShape shape = state.getShape(level, cell);
      if (shape.isEmpty()) return;

      float light = Lightmap.getBrightness(level.dimensionType(), brightness);

      Bounds box = new Bounds(shape.bounds()).shift(cell.getX(), cell.getY(), cell.getZ());

      // Middle and half sizes of the block's box in the pod's frame; the middle vector itself is then
      // moved into the world.
      final Vector3d middle = box.middle(new Vector3d());
      final double middleX = middle.x;
      final double middleY = middle.y;
      final double middleZ = middle.z;
      pose.toWorld(middle);
      final double halfX = (box.maxX - box.minX) / 2.0;
      final double halfY = (box.maxY - box.minY) / 2.0;
      final double halfZ = (box.maxZ - box.minZ) / 2.0;

      BlockPos.MutableBlockPos beside = new BlockPos.MutableBlockPos();
      Vector3d normal = new Vector3d();
      Vector3d fromFeet = new Vector3d();
      for (Direction face : FACES) {
         // Sides covered by a visible full-collision neighbour cast no shadow.
         BlockState besideState = level.getBlockState(beside.setWithOffset(cell, face));
         if (besideState.getRenderShape() != RenderShape.INVISIBLE && besideState.isCollisionShapeFullBlock(level, beside)) {
            continue;
         }
         if (pose.directionToWorld(Vectors.atLowerCornerOf(face.getUnitVec3i(), normal)).dot(TurnedBox.UP) < FACING_UP) {
            continue;
         }
         // Keeps the side only when the feet lie beyond the block's world middle along the side's
         // normal, so the shadow falls on the side toward the entity.
         if (middle.sub(feet.x, feet.y, feet.z, fromFeet).dot(normal) >= 0.0) {
            continue;
         }

         for (Vector3d corner : ShadowFaces.faceQuad(face, middleX, middleY, middleZ, halfX, halfY, halfZ)) {
            // Relative to the feet for fading and texture, then shifted to be relative to the origin.
            Vector3d offset = pose.toWorld(corner, new Vector3d()).sub(feet.x, feet.y, feet.z);
            Vector3d seenByEntity = new Vector3d(offset);
            // Alpha fades with depth below the feet and is clamped at zero: weight 0.8, a corner
            // 0.5 below and light 1 give (0.8 - 0.25) * 0.5 * 255, floored to 70.
            int alpha = Mth.floor((float) Math.max(0.0, (weight - (float) -seenByEntity.y * 0.5F) * 0.5F * light) * 255.0F);
            offset.add(feet.x - origin.x, feet.y - origin.y, feet.z - origin.z);
            // U and V map -radius..radius around the feet onto 0..1, so radius 0.5 and x 0.25 give
            // 0.75; the colour is white with alpha in the top byte.
            vertices.add(new ShadowVertex(
               (float)offset.x,
               (float)offset.y,
               (float)offset.z,
               (float)((seenByEntity.x + radius) / (radius * 2.0F)),
               (float)((seenByEntity.z + radius) / (radius * 2.0F)),
               alpha << 24 | 16777215
            ));
         }
      }
   }
}
