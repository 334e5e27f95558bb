package dev.samp.sampphysics.riders.drawing;

import dev.samp.sampphysics.grid.ClientPodGrid;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.world.Where;

import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Culling and section readiness for entities and sections in or on pods, judged in the frames they are
 * drawn in.
 */
public final class PodEntityCulling {
   private PodEntityCulling() {}

   /**
    * True for an entity in a pod or standing on one.
    */
   public static boolean onOrInPod(Entity entity) {
      return Where.pod(entity) != null || Rider.of(entity).footing() != null;
   }

   /**
    * For a position within the pod grid, whether a pod is there; null outside the grid or without a level.
    */
   @Nullable
   public static Boolean sectionReady(@Nullable ClientLevel level, BlockPos origin) {
      // Null leaves the decision to the caller's usual logic.
      ClientPodGrid grid = level == null ? null : PodGrid.forLevel(level);
      if (grid != null && grid.withinGrid(origin)) return Where.pod(level, origin) != null;
      return null;
   }

   /**
    * Whether an entity in or on a pod is visible, judged where it is drawn. Null for an entity neither in
    * nor on a pod; always visible when it is not affected by culling.
    */
   @Nullable
   public static Boolean visible(Entity entity, Frustum frustum, float partialTick, boolean affectedByCulling, Function<Entity, AABB> cullingBoxOf) {
      // Any pod found for an entity on the client is treated as a drawn pod.
      DrawnPod inside = (DrawnPod) Where.pod(entity);
      if (inside != null) {
         if (!affectedByCulling) return true;

         Vec3 at = inside.drawnPose().toWorld(entity.position());
         // A fixed cube of 2 blocks each way around the drawn position stands in for the entity's
         // own box.
         return frustum.isVisible(new AABB(at.x - 2.0, at.y - 2.0, at.z - 2.0, at.x + 2.0, at.y + 2.0, at.z + 2.0));
      }

      // Standing on a pod: the culling box is moved to the feet below the smoothed eye.
      if (Rider.of(entity).footing() == null) return null;
      if (!affectedByCulling) return true;

      Vec3 feet = Rider.of(entity).smoothEye(partialTick).subtract(0.0, entity.getEyeHeight(), 0.0);
      // A NaN or zero-size box falls back to a cube of 2 blocks each way around the entity's
      // position.
      AABB box = cullingBoxOf.apply(entity).inflate(0.5);
      if (box.hasNaN() || box.getSize() == 0.0) {
         box = new AABB(entity.getX() - 2.0, entity.getY() - 2.0, entity.getZ() - 2.0, entity.getX() + 2.0, entity.getY() + 2.0, entity.getZ() + 2.0);
      }

      // Moved by the gap between the smoothed feet and the entity's position, so the box follows
      // where it is drawn.
      box = box.move(feet.subtract(entity.position()));
      if (frustum.isVisible(box)) return true;

      // A leashed entity stays visible while its holder, or the span between the two, is in view.
      if (entity instanceof Leashable leashable && leashable.getLeashHolder() != null) {
         AABB holderBox = cullingBoxOf.apply(leashable.getLeashHolder());
         // minmax spans both boxes, covering the leash between them.
         return frustum.isVisible(holderBox) || frustum.isVisible(box.minmax(holderBox));
      }

      return false;
   }
}
