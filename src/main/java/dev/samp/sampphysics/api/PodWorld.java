package dev.samp.sampphysics.api;

import dev.samp.sampphysics.world.Seen;

import net.minecraft.core.Position;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * World-wide helpers for pods: starting the service, old-world checks, the solver's name,
 * mapping points and velocities into the world, the air's pull and drag, collision contexts,
 * client ticking, chunk readiness, punches and login placement.
 */
public final class PodWorld {

    /**
     * Only static helpers; never instantiated.
     */
    private PodWorld() {
    }

    /** Makes sure the pod service has been started. */
    public static void start() {
        dev.samp.sampphysics.fabric.FabricEntry.ensureStarted();
    }

    /** Adds a test that tells from a world's folder whether the world has been played before. */
    public static void addOlderWorldCheck(java.util.function.Predicate<java.nio.file.Path> playedBefore) {
        dev.samp.sampphysics.save.WorldMarker.addCheck(playedBefore);
    }

    /** Whether the current world counts as an older world. */
    public static boolean worldIsOlder() {
        return dev.samp.sampphysics.save.WorldMarker.isOlder();
    }

    /** The name of the solver in use, for display. */
    public static String solverName() {
        return dev.samp.sampphysics.physics.Scenes.nameInUse();
    }

    /** Maps a point into world space. */
    public static Vec3 toWorld(Level level, Position point) {
        return Seen.inWorld(level, point);
    }

    /** Maps a point into world space in place and returns it. */
    public static Vector3d toWorld(Level level, Vector3d point) {
        // The point is both the input and the destination, so the caller's vector is overwritten.
        // Pass a copy to keep the original.
        return Seen.inWorld(level, point, point);
    }

    /** The velocity of a point in the world. */
    public static Vec3 velocityAt(Level level, Position point) {
        return Seen.motionAt(level, point);
    }

    /** The squared distance between two points, each taken in world space. */
    public static double distanceSquared(Level level, Position a, Position b) {
        return Seen.apartSquared(level, a, b);
    }

    /** The entity's eye position smoothed for the given partial tick. */
    public static Vec3 smoothEye(Entity player, float partialTick) {
        return dev.samp.sampphysics.riders.Rider.of(player).smoothEye(partialTick);
    }

    /** The pull falling bodies feel. Treat the vector as read only. */
    public static Vector3dc fallPull() {
        // The shared constant is returned as is, not copied. Writing to it would change the pull
        // for every reader.
        return dev.samp.sampphysics.physics.air.Air.PULL;
    }

    /** The air drag factor. */
    public static double airDrag() {
        return dev.samp.sampphysics.physics.air.Air.DRAG;
    }

    /** Makes shape checks of this clip context skip the given pod. */
    public static void skipInClip(net.minecraft.world.level.ClipContext context,
                                  @Nullable Pod pod) {
        // The cast throws ClassCastException for a Pod of any other implementation. A null pod
        // passes through the cast.
        dev.samp.sampphysics.world.ClipRules.set(context,
                dev.samp.sampphysics.world.ClipRules.of(context)
                        .skipping((dev.samp.sampphysics.pod.Pod) pod));
    }

    /** A shared collision context for a body that stands on no pod. */
    public static net.minecraft.world.phys.shapes.CollisionContext bodyContext() {
        return dev.samp.sampphysics.physics.blocks.ShapeContexts.LONE;
    }

    /** A collision context for the given entity as a rider. */
    public static net.minecraft.world.phys.shapes.CollisionContext riderContext(
            net.minecraft.world.entity.Entity entity) {
        return dev.samp.sampphysics.physics.blocks.ShapeContexts.rider(entity);
    }

    /** Ticks the level's pods when it is a client level with pods. */
    public static void tickClientPods(Level level) {
        // The pattern match is false both for a null grid and for a non-client grid. Server levels
        // and levels without pods are left alone.
        if (dev.samp.sampphysics.grid.PodGrid.forLevel(level) instanceof
                dev.samp.sampphysics.grid.ClientPodGrid grid) {
            grid.tick();
        }
    }

    /** Whether the chunk at the given chunk coordinates is ready. */
    public static boolean isChunkReady(net.minecraft.server.level.ServerLevel level,
                                       int chunkX, int chunkZ) {
        return dev.samp.sampphysics.parked.ChunkKeeper.isChunkReady(level, chunkX, chunkZ);
    }

    /** Hands a player's hit on a block, at a hit point and with a look direction, to the pods. */
    public static void punch(net.minecraft.server.level.ServerPlayer shooter,
                             net.minecraft.core.BlockPos firstBlock, net.minecraft.world.phys.Vec3 hitPoint,
                             net.minecraft.world.phys.Vec3 look) {
        // The Vec3 values are copied into fresh JOML vectors, so nothing aim does to them reaches
        // the caller's values.
        dev.samp.sampphysics.riders.Punches.receive(shooter,
                dev.samp.sampphysics.riders.Punches.aim(shooter.level(), shooter, firstBlock,
                        new org.joml.Vector3d(hitPoint.x, hitPoint.y, hitPoint.z),
                        new org.joml.Vector3d(look.x, look.y, look.z)));
    }

    /**
     * Where this player should appear on login, given the player's saved data.
     *
     * @param savedBody the player's saved data
     * @param savedPos  the saved position
     * @return where the player appears
     */
    public static Vec3 arrival(net.minecraft.server.level.ServerPlayer player,
                               net.minecraft.nbt.CompoundTag savedBody,
                               Vec3 savedPos) {
        // Optional.of throws on null, so savedBody must not be null. Problems found while reading
        // the saved data are dropped, not reported.
        return dev.samp.sampphysics.anchor.LoginPoints.placeOnArrival(player,
                java.util.Optional.of(net.minecraft.world.level.storage.TagValueInput.create(
                        net.minecraft.util.ProblemReporter.DISCARDING,
                        player.level().registryAccess(), savedBody)),
                savedPos);
    }
}
