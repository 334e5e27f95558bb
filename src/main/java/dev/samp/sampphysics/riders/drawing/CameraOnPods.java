package dev.samp.sampphysics.riders.drawing;

import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.compat.EngineClientCompat;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.CameraFluidHeight;
import dev.samp.sampphysics.riders.PodTurn;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.world.Where;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Camera helpers for pods. The instance keeps scratch vectors that every call overwrites, so one
 * instance serves one caller at a time.
 */
public final class CameraOnPods {
   private final Vector3d eyeBefore = new Vector3d();
   private final Vector3d eyeNow = new Vector3d();
   private final Quaterniond lastTurn = new Quaterniond();
   @Nullable private UUID turningWith;

   @Nullable
   public Vec3 eye(@Nullable Entity viewer, float partialTick, float eyeHeight) {
      if (viewer == null) return null;
      if (viewer.isPassenger()) {
         // A passenger's eye comes from the seat hook, when it gives a finite position.
         Vec3 seatEye = EngineHooks.seatEye.apply(viewer, partialTick, eyeHeight);
         // A NaN or infinity in any coordinate makes the sum non-finite, so one test covers all
         // three.
         if (seatEye != null && Double.isFinite(seatEye.x + seatEye.y + seatEye.z)) return seatEye;
      }
      // No pod under or seating the viewer: null, and the usual eye applies.
      if (!(Rider.of(viewer).footingOrSeat() instanceof DrawnPod pod)) return null;

      // eye and now are the scratch vectors themselves; they are overwritten below.
      Vector3d eye = eyeBefore.set(viewer.xo, viewer.yo + eyeHeight, viewer.zo);
      Vector3d now = eyeNow.set(viewer.getX(), viewer.getY() + eyeHeight, viewer.getZ());

      // Interpolate the eye in the pod's frame, between its last and current pose, then place it
      // through the drawn pose.
      Pose drawn = pod.drawnPose(partialTick);
      // Each position goes into the frame of the pose at its own tick before the lerp, so the
      // pod's motion is not blended into the eye's.
      pod.lastPose().toZone(eye);
      pod.pose().toZone(now);
      drawn.toWorld(eye.lerp(now, partialTick));
      return new Vec3(eye.x, eye.y, eye.z);
   }

   @Nullable
   public static FogType fogInside(Camera camera, Level level, Vec3 cameraPos) {
      // Only the first overlapping pod is used. The 0.5 inflation gives a one-block cube centred
      // on the camera.
      for (Pod pod : Where.overlapping(level, new Bounds(new AABB(cameraPos, cameraPos).inflate(0.5)))) {
         // The camera is in this pod: its own frame gives fog.
         return fogIn(camera, level, cameraPos, ((DrawnPod)pod).drawnPose());
      }
      return null;
   }

   private static FogType fogIn(Camera camera, Level level, Vec3 cameraPos, Pose pose) {
      Vec3 eye = pose.toZone(cameraPos);
      BlockPos eyeCell = BlockPos.containing(eye);
      FluidState eyeFluid = level.getFluidState(eyeCell);
      // Water fog needs the eye below the fluid surface in its cell. Example: cell y 10 and height
      // 0.8 give fog below 10.8.
      if (eyeFluid.is(FluidTags.WATER) && eye.y < (double)((float)eyeCell.getY() + CameraFluidHeight.of(eyeFluid, level, eyeCell))) {
         return FogType.WATER;
      }

      Camera.NearPlane near = camera.getNearPlane(Minecraft.getInstance().options.fov().get());
      // The near plane's centre and four corners are tested in the pod's frame, and the first hit
      // wins. Lava needs the point below the surface; powder snow needs only the cell.
      for (Vec3 corner : List.of(near.getPointOnPlane(0.0F, 0.0F), near.getTopLeft(), near.getTopRight(), near.getBottomLeft(), near.getBottomRight())) {
         Vec3 point = pose.toZone(cameraPos.add(corner));
         BlockPos cell = BlockPos.containing(point);
         FluidState fluid = level.getFluidState(cell);
         if (fluid.is(FluidTags.LAVA)) {
            if (point.y <= (double)(CameraFluidHeight.of(fluid, level, cell) + (float)cell.getY())) {
               return FogType.LAVA;
            }
         } else if (level.getBlockState(cell).is(Blocks.POWDER_SNOW)) {
            return FogType.POWDER_SNOW;
         }
      }
      return FogType.NONE;
   }

   /**
    * Turn the local player by the yaw the pod under its feet turned since the last call, so the view
    * turns with the pod while the player's own turning is kept.
    */
   public void turnWithPod(Camera camera) {
      Minecraft minecraft = Minecraft.getInstance();
      LocalPlayer player = minecraft.player;
      // Only the camera the client is currently using is turned.
      if (player == null || camera != EngineClientCompat.cameraOf(minecraft)) return;

      // Turn by the pod carrying the feet, not by a seat.
      Pod footing = Rider.of(player).footing();
      // Clearing the pod id makes the next pod start from its own rotation, with no leftover turn.
      if (!(footing instanceof DrawnPod pod) || player.getVehicle() != null || pod.isRemoved()) {
         turningWith = null;
         return;
      }

      // The drawn rotation, not the per-tick one, so the turn follows the rendered pod.
      Quaterniondc now = pod.drawnPose().rotation();
      // A new pod sets the baseline to its current rotation, so its first call turns by zero.
      if (!pod.id().equals(turningWith)) {
         lastTurn.set(now);
         turningWith = pod.id();
      }

      float turned = PodTurn.yawDegrees(lastTurn, now);
      // Both the current and the previous-tick fields are shifted, so interpolation between them
      // shows no jump.
      player.yBodyRot -= turned;
      player.yBodyRotO -= turned;
      player.yHeadRot -= turned;
      player.yHeadRotO -= turned;
      player.setYRot(player.getYRot() - turned);
      player.yRotO -= turned;
      // The baseline moves every call, so each call applies only the turn since the one before.
      lastTurn.set(now);
   }
}
