package dev.samp.sampphysics.riders.drawing;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.samp.sampphysics.compat.EngineClientCompat;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.world.Where;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Entity-renderer effects of a pod: lighting in its frame, shadows cast on it, and where an entity is
 * drawn on it.
 */
public final class DrawnEntities {
   /**
    * Drawn with the standard entity shadow texture.
    */
   private static final RenderType SHADOW =
         RenderTypes.entityShadow(Identifier.withDefaultNamespace("textures/misc/shadow.png"));

   /** The turn of the pod holding a sleeper's bed, stored on the render state. */
   private static final RenderStateDataKey<Quaternionf> BED_TURN =
         RenderStateDataKey.create(() -> "sampphysics:bed_turn");

   private DrawnEntities() {}

   /**
    * Bring a point into the frame of the leashed entity: out of the pod it lies in, if any, then into the
    * pod the leashed entity is in, if any.
    */
   public static Vec3 inLeashedFrame(Entity leashed, Vec3 point) {
      // The point's pod is looked up by position, the leashed entity's pod by the entity.
      Pod pointIn = Where.pod(leashed.level(), point);
      Vec3 seen = pointIn == null ? point : pointIn.pose().toWorld(point);
      Pod leashedIn = Where.pod(leashed);
      return leashedIn == null ? seen : leashedIn.pose().toZone(seen);
   }

   public static int lightFromPods(int packed, Entity entity, float partialTick) {
      // Probe the light at the rider's smoothed eye, keeping the usual offset of the probe from the eye.
      Vec3 offset = entity.getLightProbePosition(partialTick).subtract(entity.getEyePosition(partialTick));
      Vec3 eye = Rider.of(entity).smoothEye(partialTick);
      Vector3d probe = new Vector3d(eye.x, eye.y, eye.z).add(offset.x, offset.y, offset.z);
      BlockPos cell = BlockPos.containing(probe.x, probe.y, probe.z);
      Level level = entity.level();
      // Block and sky light are adjusted separately, each starting from its part of the packed
      // value.
      return LightCoordsUtil.pack(
            PodLight.block(level, LightCoordsUtil.block(packed), cell, probe),
            PodLight.sky(level, LightCoordsUtil.sky(packed), cell, probe));
   }

   /**
    * Store on the render state the turn of the pod a sleeper's bed is in, or null when there is none.
    */
   public static void noteBedTurn(LivingEntity sleeper, LivingEntityRenderState state, float partialTick) {
      Quaternionf turn = null;
      // Both the orientation and the sleeping position are needed. Null is stored otherwise, so no
      // turn from an earlier call lingers.
      if (sleeper.getBedOrientation() != null && sleeper.getSleepingPos().isPresent()
            && Where.pod(sleeper.level(), sleeper.getSleepingPos().get()) instanceof DrawnPod pod) {
         // A copy, so later changes to the pose do not reach the stored turn.
         turn = new Quaternionf(pod.drawnPose(partialTick).rotation());
      }
      ((FabricRenderState) state).setData(BED_TURN, turn);
   }

   /**
    * Compute the shadow an unseated entity casts on pods and store it on the render state; empty when it
    * casts none.
    */
   public static void noteShadow(EntityRenderDispatcher renderers, Entity entity, EntityRenderState state,
                                 float partialTick) {
      // An empty list rather than null is always stored, so drawing only tests isEmpty.
      List<ShadowVertex> shadow = List.of();
      if (state.shadowRadius > 0.0F && Rider.of(entity).seat() == null
            && entity.level().getEntity(entity.getId()) == entity) {
         // The weight fades linearly with squared distance: full at the camera, zero at 256 (16
         // blocks). At 8 blocks, 64 gives 0.75 times the renderer's strength.
         float weight = (float) ((1.0 - state.distanceToCameraSq / 256.0)
               * ((ShadowStrengthSource) renderers.getRenderer(entity)).sampphysics$shadowStrength(state));
         if (weight > 0.0F) {
            shadow = EntityShadows.onPods(entity, weight, partialTick, state.shadowRadius);
         }
      }
      ((EntityRenderStateExtension) state).sampphysics$setPodShadow(shadow);
   }

   /**
    * Draw an entity at its place in its pod's frame, and remember the pod's turn so the model turns with
    * it. An entity neither in nor on a pod is left at its own spot.
    */
   public static void place(Entity entity, EntityRenderState state, float partialTick) {
      EntityRenderStateExtension extra = (EntityRenderStateExtension) state;
      // Cleared first, so every early return leaves no turn from before.
      extra.sampphysics$setPodTurn(null);
      // Passengers are left alone, and so is any entity that is not the level's own instance for its id.
      if (entity.isPassenger() || entity.level().getEntity(entity.getId()) != entity) return;

      // Inside a pod: the render position is moved through the drawn pose.
      if (Where.pod(entity) instanceof DrawnPod pod) {
         Pose pose = pod.drawnPose(partialTick);
         // The render position is in the pod's frame here. toWorld writes into the vector it is
         // given, which is then read back.
         Vector3d placed = pose.toWorld(new Vector3d(state.x, state.y, state.z));
         state.x = placed.x;
         state.y = placed.y;
         state.z = placed.z;

         // The model turns with the pod.
         extra.sampphysics$setPodTurn(new Quaternionf(pose.rotation()));
         return;
      }

      // Standing on a pod: interpolate in the pod's frame, then place through the drawn pose.
      Pod pod = Rider.of(entity).footing();
      if (!(pod instanceof DrawnPod foot)) return;

      // Old and current positions each go into the frame of their own tick's pose before the lerp,
      // as the camera eye does.
      Vector3d before = foot.lastPose().toZone(new Vector3d(entity.xOld, entity.yOld, entity.zOld));
      Vec3 at = entity.position();
      Vector3d now = foot.pose().toZone(new Vector3d(at.x, at.y, at.z));
      Vector3d placed = new Vector3d(
            Mth.lerp(partialTick, before.x, now.x),
            Mth.lerp(partialTick, before.y, now.y),
            Mth.lerp(partialTick, before.z, now.z));
      // The result is written into placed itself.
      foot.drawnPose(partialTick).toWorld(placed);

      state.x = placed.x;
      state.y = placed.y;
      state.z = placed.z;
   }

   public static void submitShadow(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
      List<ShadowVertex> shadow = ((EntityRenderStateExtension) state).sampphysics$podShadow();
      if (shadow.isEmpty()) return;
      // Vertices are already relative to the entity's origin; only the pose stack's transform is
      // applied.
      collector.submitCustomGeometry(poseStack, SHADOW, (pose, vertexConsumer) -> {
         Vector3f position = new Vector3f();
         for (ShadowVertex vertex : shadow) {
            pose.pose().transformPosition(vertex.x(), vertex.y(), vertex.z(), position);
            // Each vertex gets a fixed light value and an upward normal.
            vertexConsumer.addVertex(position.x(), position.y(), position.z(), vertex.color(), vertex.texU(), vertex.texV(),
                  OverlayTexture.NO_OVERLAY, LightCoordsUtil.FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
         }
      });
   }

   /** Turn a sleeper by the stored turn of its bed's pod, if there is one. */
   public static void turnLikeBed(LivingEntityRenderState state, PoseStack poseStack) {
      Quaternionf turn = ((FabricRenderState) state).getData(BED_TURN);
      if (turn != null) EngineClientCompat.rotate(poseStack, turn);
   }

   /** Turn the whole render about the given point with the pod, if the entity has a pod turn. */
   public static void turnWithPod(EntityRenderState state, PoseStack poseStack, double cameraX, double cameraY, double cameraZ) {
      Quaternionf turn = ((EntityRenderStateExtension) state).sampphysics$podTurn();
      // The turn is applied about the given point, not about the pose stack's origin.
      if (turn != null) poseStack.rotateAround(turn, (float) cameraX, (float) cameraY, (float) cameraZ);
   }
}
