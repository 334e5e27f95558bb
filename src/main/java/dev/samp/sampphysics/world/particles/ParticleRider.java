package dev.samp.sampphysics.world.particles;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.TurnedBox;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.ClipRules;
import dev.samp.sampphysics.world.Seen;
import dev.samp.sampphysics.world.Where;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.BlockMarker;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SuspendedParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A particle's rider: carries a particle along with the pod it sits on, keeps it out of the pod's
 * blocks and moves it back into the world frame when it leaves.
 */
public final class ParticleRider {
    // How far, squared, a rider may stray from its anchor before it gets off the pod.
    private static final double LEAVE_DISTANCE_SQUARED = 0.25;

    // Minimum up component of a push normal that counts as a floor (or, negated, a ceiling).
    private static final double GROUND_NORMAL = 0.6;

    // The particle this rider moves.
    private final Particle particle;

    // Motion kept from the last carrier, added to every step.
    private final Vector3d drift = new Vector3d();

    // Set once the particle has been moved out of its zone into the world.
    private boolean leftZone;

    // The pod shown where the particle was born, and whether riding it has been decided.
    @Nullable
    private DrawnPod birthPod;
    private boolean birthRideChosen;

    // The pod carrying the particle and the anchor point on it, in zone coordinates.
    @Nullable private DrawnPod carrier;
    @Nullable private Vector3d anchor;

    // The pods around the particle, collected once on the first light query.
    @Nullable private List<DrawnPod> lightPods;

    // Block markers and suspended particles stick to their carrier instead of colliding with it.
    private boolean clings;

    // The last move pushed the particle onto an upward face.
    private boolean grounded;

    public ParticleRider(Particle particle) {
        this.particle = particle;
    }

    /**
     * Run after beforeMove, since it reads the grounded flag that beforeMove sets.
     */
    public void afterMove() {
        if (grounded) {
            ((ParticleRide) particle).sampphysics$land();
        }
        if (carrier != null && !clings) {
            Vector3d at = carrier.pose().toWorld(anchor, new Vector3d());
            // 0.25 squared is 0.5 blocks: the particle gets off once it is more than half a block
            // from its anchor.
            if (at.distanceSquared(particle.x, particle.y, particle.z) > LEAVE_DISTANCE_SQUARED) getOff();
        }
    }

    public Vector3d beforeMove(double dx, double dy, double dz) {
        AABB box = particle.getBoundingBox();
        clings = particle instanceof BlockMarker
            || particle instanceof SuspendedParticle;

        // A linked set keeps the overlap order and holds the carrier only once, even when it also
        // overlaps. The carrier is added even when out of range so its motion still carries the
        // particle.
        ObjectLinkedOpenHashSet<Pod> set = new ObjectLinkedOpenHashSet<>();
        for (Pod nearby : Where.overlapping(level(), new Bounds(box).grow(0.5))) set.add(nearby);
        if (carrier != null) {
            set.add(carrier);
            // A removed carrier is still in the set but no longer matches carrier below, so this
            // step sweeps it like any other pod.
            if (carrier.isRemoved()) {
                carrier = null;
                anchor = null;
            }
        }

        // Drift is added on every move until rideOn clears it.
        Vector3d step = new Vector3d(dx, dy, dz).add(drift);
        Vector3d center = new Vector3d();
        Vector3d carried = new Vector3d();
        Vector3d rayStart = new Vector3d();
        Vector3d rayEnd = new Vector3d();
        grounded = false;
        for (Pod nearby : set) {
            Pose now = nearby.pose();
            Pose before = nearby.lastPose();
            // Pods that neither carry nor hit the particle add nothing.
            carried.zero();
            Vectors.middleOf(box, center);

            if (nearby == carrier) {
                // Move the centre with the carrier from its last pose to its current one.
                now.toWorld(before.toZone(center, rayStart)).sub(center, carried);
            } else {
                // Sweep the centre through the pod's motion; a hit picks the particle up.
                before.toZone(center, rayStart);
                now.toZone(center, rayEnd);
                BlockHitResult sweep = clipZoneOnly(rayStart, rayEnd);
                if (sweep.getType() == HitResult.Type.BLOCK) {
                    now.toWorld(Vectors.fromMinecraft(sweep.getLocation(), carried)).sub(center);
                    // Only the first pod hit becomes the carrier; later hits do not replace it.
                    if (carrier == null) rideOn((DrawnPod) nearby, sweep.getLocation());
                }
            }

            // Clinging particles skip collision only with their own carrier; other pods still
            // block them.
            boolean collides = nearby != carrier || !clings;
            if (collides) {
                // Clip the step against the pod's blocks, starting from the carried centre.
                Vector3d pushed = Vectors.middleOf(box, center).add(carried);
                now.toZone(pushed, rayStart);
                now.toZone(pushed.add(step, rayEnd));
                BlockHitResult hit = clipZoneOnly(rayStart, rayEnd);
                if (hit.getType() == HitResult.Type.BLOCK) {
                    Vec3 stop = now.toWorld(hit.getLocation());
                    // The step is cut short to end at the hit point on the block face.
                    step.set(stop.x - pushed.x, stop.y - pushed.y, stop.z - pushed.z);
                }
            }
            // The carried motion is added after the clip, so the clip tests only the particle's
            // own step from the carried position.
            step.add(carried);

            if (collides) grounded |= pushOut(nearby, now, box, step);
        }
        return step;
    }

    @Nullable
    public Pod carrier() {
        return carrier;
    }

    /** The step with the carrier's motion since its last pose added, or null without a carrier. */
    @Nullable
    public Vector3d flameStep(double dx, double dy, double dz) {
        // A removed carrier gives null, as if there were none.
        if (carrier != null && !carrier.isRemoved()) {
            Vector3d center = Vectors.middleOf(particle.getBoundingBox());
            Vector3d carried = carrier.pose().toWorld(carrier.lastPose().toZone(center, new Vector3d()));
            return new Vector3d(dx + carried.x - center.x, dy + carried.y - center.y, dz + carried.z - center.z);
        }
        return null;
    }

    public void leaveZone() {
        // leftZone is set before the try, so a failed move is not retried; on failure the particle
        // keeps its zone coordinates.
        if (leftZone) return;
        leftZone = true;
        try {
            DrawnPod pod = Where.shown(particle.x, particle.z);
            if (pod == null) return;
            Pose pose = pod.pose();
            Vector3d at = pose.toWorld(new Vector3d(particle.x, particle.y, particle.z));
            // The old position is moved too, so interpolation does not span the zone and the
            // world.
            Vector3d before = pose.toWorld(new Vector3d(particle.xo, particle.yo, particle.zo));
            Vector3d speed = pose.directionToWorld(new Vector3d(particle.xd, particle.yd, particle.zd));
            particle.xd = speed.x;
            particle.yd = speed.y;
            particle.zd = speed.z;
            particle.setPos(at.x, at.y, at.z);
            particle.xo = before.x;
            particle.yo = before.y;
            particle.zo = before.z;
        } catch (Throwable ignored) {
        }
    }

    @Nullable
    public Integer light() {
        ClientLevel level = level();
        BlockPos cell = BlockPos.containing(particle.x, particle.y, particle.z);
        // Unloaded chunk: null leaves the light to the particle.
        if (!level.hasChunkAt(cell)) return null;
        BlockState here = level.getBlockState(cell);
        // Inside an emissive block the particle is fully lit.
        if (ParticleLightCompat.emissive(here, level, cell)) return LightCoordsUtil.FULL_BRIGHT;
        int[] light;
        if (carrier != null) {
            light = worldLight(cell);
            addPodLight(carrier, light);
        } else {
            // Collected once per particle, so pods that arrive later are not seen here.
            if (lightPods == null) {
                lightPods = new ObjectArrayList<>(6);
                for (Pod pod : Where.overlapping(level, new Bounds(cell).grow(LIGHT_SEARCH_RADIUS)))
                    lightPods.add((DrawnPod) pod);
            }
            // No pods nearby: leave the light to the particle itself.
            if (lightPods.isEmpty()) return null;
            light = worldLight(cell);
            Bounds around = new Bounds(cell).grow(0.5);
            // Only pods whose box reaches within half a block of the cell add light.
            for (DrawnPod pod : lightPods) if (pod.enclosingBox().overlaps(around)) addPodLight(pod, light);
        }
        // Block light is never lower than the block's own emission.
        return LightCoordsUtil.pack(Math.max(light[0], here.getLightEmission()), light[1]);
    }

    /** Remembers the pod shown where the particle was born. */
    public void noteBirthPod() {
        birthPod = Where.shown(particle.x, particle.z);
    }

    public static ParticleRider of(Particle particle) {
        return ((ParticleRide) particle).sampphysics$ride();
    }

    public void rideBirthPod() {
        // Decided once, even when there is no birth pod.
        if (birthRideChosen) return;
        birthRideChosen = true;
        DrawnPod bornIn = birthPod;
        if (bornIn == null || bornIn.isRemoved()) return;
        Vector3d inZone = bornIn.pose().toZone(new Vector3d(particle.x, particle.y, particle.z));
        rideOn(bornIn, new Vec3(inZone.x, inZone.y, inZone.z));
    }

    /** Pushes the particle up along the birth pod's up direction and rides that pod. */
    public void riseAlongPodUp() {
        DrawnPod pod = birthPod;
        if (pod == null) return;
        // A rise of 0.1 along world up, turned into the pod's frame and added to the speed.
        Vec3 rise = pod.pose().directionToZone(new Vec3(0, 0.1, 0));
        particle.xd += rise.x;
        particle.yd += rise.y;
        particle.zd += rise.z;
        rideOn(pod, new Vec3(particle.x, particle.y, particle.z));
    }

    /**
     * Applies power to a particle on a pod in the world frame, then turns its speed back into the
     * pod's frame and rides the pod.
     */
    public void setPowerOnPod(float power) {
        Vec3 at = new Vec3(particle.x, particle.y, particle.z);
        DrawnPod host = Where.shown(at.x, at.z);
        if (host == null) {
            particle.setPower(power);
            return;
        }
        Pose pose = host.pose();
        // Power is applied to the world-frame speed, and the result is turned back into the pod's
        // frame.
        setSpeed(pose.directionToWorld(new Vec3(particle.xd, particle.yd, particle.zd)));
        particle.setPower(power);
        setSpeed(pose.directionToZone(new Vec3(particle.xd, particle.yd, particle.zd)));
        rideOn(host, at);
    }

    /** The world rise for this particle: none for particles born on a pod. */
    public double worldRise(double rise) {
        // Stays 0 even if the birth pod has since been removed.
        return birthPod == null ? rise : 0;
    }

    private static final double LIGHT_SEARCH_RADIUS = 8.0;
    private static final double TICKS_PER_SECOND = 20.0;

    private void addPodLight(DrawnPod pod, int[] light) {
        ClientLevel level = level();
        Vector3d inZone = pod.pose().toZone(new Vector3d(particle.x, particle.y, particle.z));
        // The zone position is floored to its block cell.
        BlockPos.MutableBlockPos zoneCell = new BlockPos.MutableBlockPos().set(inZone.x, inZone.y, inZone.z);
        // Block light from the pod's own cell.
        light[0] = Math.max(light[0], pod.getLevel().getBrightness(LightLayer.BLOCK, zoneCell));

        // Sky light: walk the column down to the zone floor; a solid block there dims it by the pod's shade.
        int floor = pod.zone().getBoundingBox().minY;
        // The walk starts one cell above the particle. Sky light is only dimmed, never raised, and
        // stays unchanged when no solid block is found.
        BlockPos.MutableBlockPos below = zoneCell.mutable().move(0, 1, 0);
        while (below.getY() >= floor) {
            if (!level.getBlockState(below).isAir()) {
                light[1] = Math.min(light[1], pod.shade().dim(level.getBrightness(LightLayer.SKY, zoneCell)));
                return;
            }
            below.move(0, -1, 0);
        }
    }

    // Block-layer clip against zone blocks only.
    private BlockHitResult clipZoneOnly(Vector3dc from, Vector3dc to) {
        ClipContext clip = new ClipContext(Vectors.toMinecraft(from), Vectors.toMinecraft(to), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, CollisionContext.empty());
        // World blocks are ignored; only blocks inside zones can be hit.
        ClipRules.set(clip, ClipRules.PLAIN.insideZoneOnly());
        return level().clip(clip);
    }

    // Leaves the carrier, keeping a small part of the motion seen there as drift.
    private void getOff() {
        // Only called while there is a carrier. Example: seen motion of 2.0 per tick leaves 0.1 of
        // drift.
        Vector3d inZone = carrier.pose().toZone(new Vector3d(particle.x, particle.y, particle.z));
        Seen.motionAt(level(), inZone, drift);
        drift.mul(0.05);
        anchor = null;
        carrier = null;
    }

    private ClientLevel level() {
        return ((ParticleRide) particle).sampphysics$level();
    }

    // Pushes the particle out of the pod's blocks; true when it was pushed onto an upward face.
    private boolean pushOut(Pod nearby, Pose now, AABB box, Vector3d step) {
        Vec3 probeCenter = now.toZone(box.getCenter().add(step.x, step.y, step.z));
        // The probe is a cube of the box's largest side; a 0.2 × 0.1 × 0.2 box gives half-size
        // 0.1.
        double halfSize = Math.max(Math.max(box.getXsize(), box.getYsize()), box.getZsize()) * 0.5;
        Bounds probe = new Bounds(probeCenter.x - halfSize, probeCenter.y - halfSize, probeCenter.z - halfSize,
            probeCenter.x + halfSize, probeCenter.y + halfSize, probeCenter.z + halfSize);
        Vector3d push = ParticleBlockPush.outOfBlocks(level(), probe);
        // The negated test also treats a NaN push as no push.
        if (!(push.lengthSquared() > 0)) return false;

        nearby.pose().directionToWorld(push);
        Vector3d normal = push.normalize(new Vector3d());
        double upness = normal.dot(TurnedBox.UP);
        // Remove the speed component along the push normal.
        double into = normal.dot(particle.xd, particle.yd, particle.zd);
        particle.xd -= into * normal.x;
        particle.yd -= into * normal.y;
        particle.zd -= into * normal.z;
        // Above 0.6 is a floor and below -0.6 a ceiling. Between those, the face is a wall and
        // only the normal component of the speed is removed.
        if (upness > GROUND_NORMAL || upness < -GROUND_NORMAL) {
            particle.xd = TurnedBox.UP.x() * particle.xd;
            particle.yd = TurnedBox.UP.y() * particle.yd;
            particle.zd = TurnedBox.UP.z() * particle.zd;
        }
        step.add(push);
        // The probe centre, in zone coordinates, becomes the anchor.
        if (carrier == null) rideOn((DrawnPod) nearby, probeCenter);
        return upness > GROUND_NORMAL;
    }

    private void rideOn(DrawnPod pod, Vec3 anchorInZone) {
        carrier = pod;
        anchor = new Vector3d(anchorInZone.x, anchorInZone.y, anchorInZone.z);
        // Riding clears any drift kept from an earlier carrier.
        drift.zero();
    }

    private void setSpeed(Vec3 speed) {
        particle.xd = speed.x;
        particle.yd = speed.y;
        particle.zd = speed.z;
    }

    private int[] worldLight(BlockPos pos) {
        ClientLevel level = level();
        return new int[] { level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos) };
    }
}
