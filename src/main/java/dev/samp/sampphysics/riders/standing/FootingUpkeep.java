package dev.samp.sampphysics.riders.standing;

import dev.samp.sampphysics.PhysicsTags;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.world.Where;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Keeps track of the pod someone stands on and the one they stood on last.
 * <p>
 * The last footing is remembered so a fall off a pod can be named in the death message.
 */
public final class FootingUpkeep {
    private FootingUpkeep() {}

    /**
     * Kills tagged entities whose bounding box leaves the zone of their pod by more than the margin.
     *
     * @param pod Pod the entity is on.
     * @param allowMargin Distance that the entity hitbox can leave the zone without dying.
     */
    public static void breakOutsideZone(Entity entity, @Nullable Pod pod, double allowMargin) {
        // Client side, or no pod: nothing to check.
        if (pod == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // The zone box grows by the margin on every side. With the margin of 1 used by
        // refreshFooting, the hitbox may sit up to one block beyond the zone box.
        if (entity.getType().builtInRegistryHolder().is(PhysicsTags.BREAK_OUTSIDE_ZONE)
            && !entity.getBoundingBox().intersects(pod.zone().getBoundingBox().aabb().inflate(allowMargin))) {
            entity.kill(level);
        }
    }

    /** The fall death message naming the pod fallen from, or null if there is none to name. */
    @Nullable
    public static MutableComponent fallMessage(LivingEntity entity) {
        final var rider = Rider.of(entity);
        final Pod footing = rider.lastFooting();

        final String name = footing == null ? null : footing.name();
        // A pod is only named if it has a non-empty name and the entity no longer stands on it.
        if (name == null || name.isEmpty() || rider.footing() == footing) {
            return null;
        }
        return Component.translatable("death.attack.fall.from_pod", entity.getDisplayName(), name);
    }

    /** Moves the player along with the step the footing made since its last pose. */
    public static void followFootingStep(ServerPlayer player) {
        final var rider = Rider.of(player);
        final Pod footing = rider.footing();
        if (footing == null || footing.isRemoved()) {
            return;
        }
        // The hitbox center is the reference point; the same vector is then mapped in place from
        // the last pose to the current one.
        final Vector3d middle = Vectors.middleOf(player.getBoundingBox(), new Vector3d());
        final double x = middle.x();
        final double y = middle.y();
        final double z = middle.z();

        final Pose lastPose = footing.lastPose();
        final Pose pose = footing.pose();
        pose.toWorld(lastPose.toZone(middle, middle));

        final Vec3 pos = player.position();
        // Only the center's shift is applied, so the player's offset from the center is kept. A
        // pod moved by (0.5, 0, 0) moves the player by 0.5 in x, and pod rotation also swings the
        // player around it.
        player.setPos(new Vec3(pos.x + middle.x - x, pos.y + middle.y - y, pos.z + middle.z - z));
    }

    /** Keeps an entity at its held spot in a pod as the pod moves. */
    public static void followHeldSpot(Entity entity) {
        final var rider = Rider.of(entity);

        Level level = entity.level();
        if (rider.heldSpot() == null) {
            // On the client, entities other than the own player and items lose their landing.
            final boolean forgetLanded = !(entity instanceof Player player && player.isLocalPlayer()) && !(entity instanceof ItemEntity);
            // With no held spot, remote entities on the client lose their landing; the own player
            // and items keep theirs.
            if (level.isClientSide() && forgetLanded) {
                rider.landOn(null);
            }
            return;
        }
        final Vec3 spot = rider.stepHeld();

        final Pod pod = Where.pod(level, spot);
        // A held spot that is no longer in any pod is dropped.
        if (pod == null) {
            rider.hold(null);
            return;
        }
        // Place the entity at the world position of the held spot.
        entity.setPos(pod.pose().toWorld(spot));
        // And count it as landed on this pod.
        rider.landOn(pod);
    }

    /** Forgets the last footing once back on ground that is not a pod. */
    public static void forgetLandedFooting(Entity entity) {
        final var rider = Rider.of(entity);
        // Needs both ground contact and no current footing, so standing on a pod keeps the last
        // footing.
        if (entity.onGround() && rider.footing() == null) {
            rider.forgetLastFooting();
        }
    }

    /**
     * Updates what someone stands on.
     * <p>
     * Inside a pod's zone there is no footing; someone riding a vehicle takes the vehicle's pod or footing.
     */
    public static void refreshFooting(Entity entity) {
        final var rider = Rider.of(entity);
        final Pod inZone = Where.pod(entity);
        final Entity riding = entity.getVehicle();

        // The zone check wins over riding; with neither, the footing is left unchanged.
        if (inZone != null) { // Inside a pod's zone, so clear the footing.
            rider.setFooting(null);
        } else if (riding != null) { // We are riding something.
            final Pod vehiclePod = Where.pod(riding);
            // Without a zone of its own, the vehicle's footing is taken, so riders of a rider
            // inherit it.
            rider.setFooting(vehiclePod != null ? vehiclePod : Rider.of(riding).footing());
        }
        // Runs after the footing is set, so a removed pod is not kept.
        rider.forgetRemovedFooting();
        breakOutsideZone(entity, inZone, 1);
    }
}
