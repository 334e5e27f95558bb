/*
 * Resolves an entity's movement for one tick against the blocks of nearby pods. The motion is
 * split into between 1 and 10 sub-steps. At each step the entity box is advanced, and each pod's
 * pose is interpolated for that step. The entity is then pushed out of the deepest overlapping
 * block, up to four times per pod. Landing, step-up, wall scraping and riding along with a carrier
 * pod all feed one accumulated displacement and one outcome object, which are returned. All
 * per-sweep state lives in fields and scratch vectors shared between the private methods, so a
 * sweep must run start to finish on one instance.
 */
package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.PhysicsTags;
import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.fabric.PodExtensions;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.ScratchVectors;
import dev.samp.sampphysics.geometry.TurnedBox;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.geometry.shapes.ShapeBoxesExtra;
import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.physics.blocks.ShapeContexts;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.world.Where;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Sweeps a moving entity through the blocks of nearby pods in small steps, pushing it out of any
 * block it overlaps and reporting the resulting motion.
 */
final class RiderSweep {

    // local-space bounds larger than this are treated as broken and the pod is skipped
    private static final double LARGEST_LOCAL_VOLUME = 64.0 * 48.0 * 36.0;

    // pods the entity may collide with during the current sweep
    private final ObjectOpenHashSet<Pod> touchable = new ObjectOpenHashSet<>();
    /**
     * Whole-tick own motion and carried motion; advance scales each by 1/steps, so adding them
     * every step sums to the full amount.
     */
    private final Vector3d wantedPerStep = new Vector3d();
    private final Vector3d carriedPerStep = new Vector3d();
    /**
     * Entity position at sweep start; finish compares against it to measure how far rideAlong
     * dragged the entity.
     */
    private final Vector3d startFeet = new Vector3d();
    /**
     * Destination for the scaffolding foot probe in shapeFor, kept apart from the scratch vectors
     * the sweep already uses.
     */
    private final Vector3d scaffoldFeet = new Vector3d();
    private final Quaterniond yawTurn = new Quaterniond();
    private final Vector3d yawAxis = new Vector3d();

    // per-sweep state, cleared when the sweep finishes
    private Entity entity;
    /**
     * Aliases scratch.entityMotion once begin runs, and from start onward accumulates the
     * displacement granted so far.
     */
    private ScratchVectors scratch;
    private PodCollisions.CollisionOutcome outcome;
    private FastBlockAccess blocks;
    private TurnedBox entityBox;
    private TurnedBox blockBox;
    private ScratchVectors boxesOf;
    private AABB startBox;
    private Vec3 startPosition;
    private Vector3d middle;
    private Vector3d moved;
    private int steps;
    /**
     * Limits switching the carrier on landing to once per sweep.
     */
    private boolean carrierSwapped;
    /**
     * Set when rideAlong finds no solid block near the carrier; finish then drops the carrier from
     * the outcome.
     */
    private boolean leftCarrier;
    private boolean busy;

    /** @return whether a sweep is currently running */
    boolean isBusy() {
        return busy;
    }

    /**
     * Moves the entity through nearby pods and returns how far it may actually move.
     */
    PodCollisions.CollisionOutcome run(final Entity entity, final Vec3 motion, final Vec3 carriedMotion, final ScratchVectors scratch, final PodCollisions.CollisionOutcome into, final Pod carrier) {
        // Set before the try so the finally block always clears it, even when the sweep throws.
        this.busy = true;
        try {
            begin(entity, motion, carriedMotion, scratch, into);
            // Pods are looked up within the motion bounds grown by one block in begin, which is
            // why begin must run first.
            for (Pod pod : Where.overlapping(entity.level(), scratch.lookupBounds)) touchable.add(pod);
            outcome.carriedBy = carrier;
            // The carrier is added even if the lookup missed it, so riding continues while it
            // moves away.
            if (carrier != null) touchable.add(carrier);

            // nothing to collide with: move freely
            if (!touchable.iterator().hasNext()) {
                // Fast path: with no pods nearby, own and carried motion are simply summed and no
                // stepping happens.
                outcome.moveBy = motion.add(carriedMotion);
                return outcome;
            }

            this.blocks = new FastBlockAccess(entity.level());
            if (!PodExtensions.COLLISION_FILTERS.isEmpty()) {
                touchable.removeIf(it -> PodExtensions.ignoresCollision(entity, it));
            }

            // one step per sixty-fourth of a block moved, between 1 and 10
            int stepCount = Math.min(10, Math.max(1, (int) (scratch.entityMotion.length() / 0.015625)));
            // Step count is read from entityMotion before start zeroes it. For example, a motion
            // of length 0.1 gives 0.1 / 0.015625 = 6.4, so 6 steps; length 0.5 is capped at 10. A
            // local player always gets 8.
            if (entity instanceof Player player && player.isLocalPlayer()) stepCount = 8;
            start(stepCount, motion, carriedMotion);

            for (int step = 1; step <= steps; step++) {
                advance();
                // The pod the entity is seated in is skipped so its own seat never pushes it.
                for (Pod pod : touchable) if (Rider.of(entity).seat() != pod) pushOutOf(pod, step);
            }
            return finish();
        } finally {
            touchable.clear();
            touchable.trim(16);
            this.entity = null;
            this.outcome = null;
            this.blocks = null;
            this.startBox = null;
            this.startPosition = null;
            this.busy = false;
        }
    }

    // moves the entity box forward by one step
    private void advance() {
        // With 4 steps and a motion of (0.4, 0, 0), moved.x grows by 0.1 each step, reaching 0.2
        // after step 2.
        double delta = 1.0 / steps;
        moved.fma(delta, wantedPerStep);
        // Carried motion is added only without a carrier; with one, rideAlong moves the entity
        // with the pod instead.
        if (outcome.carriedBy == null) moved.fma(delta, carriedPerStep);
        Quaterniond boxTurn = scratch.entityBoxAttitude;
        boxTurn.identity();
        boxTurn.rotateY(PodCollisions.hitBoxYaw(scratch.stepPose, yawTurn, yawAxis));
        scratch.entityUpward.set(TurnedBox.UP);
        entityBox.setAttitude(boxTurn);
        // Writes middle + moved into the box position; middle itself stays at the step's reference
        // centre.
        middle.add(moved, entityBox.getPosition());
    }

    private void begin(Entity entity, Vec3 motion, Vec3 carriedMotion, ScratchVectors scratch, PodCollisions.CollisionOutcome into) {
        this.entity = entity;
        this.scratch = scratch;
        this.outcome = into;
        this.carrierSwapped = false;
        this.leftCarrier = false;
        // the boxes are bound to one scratch set, rebuild them when it changes
        if (this.boxesOf != scratch) {
            this.boxesOf = scratch;
            this.entityBox = new TurnedBox(scratch);
            this.blockBox = new TurnedBox(scratch);
        }

        // Motion bounds are the union of the current box and the box shifted by the full motion.
        scratch.motionBounds.set(entity.getBoundingBox().minmax(entity.getBoundingBox().move(motion)));
        this.startBox = entity.getBoundingBox();
        this.moved = scratch.entityMotion.set(motion.x, motion.y, motion.z);
        scratch.carryMotion.set(carriedMotion.x, carriedMotion.y, carriedMotion.z);
        scratch.entityUpward.set(TurnedBox.UP);
        scratch.lookupBounds.set(scratch.motionBounds);
        scratch.lookupBounds.grow(1.0);
        // middle aliases a scratch vector, so rideAlong's writes to it are seen by every later
        // step.
        this.middle = scratch.boxMiddleSpot;
    }

    // whether the block behind the deepest hit fully covers its face along the given axis
    private boolean coveredBehind(VoxelShape behindShape, BlockPos behind, Direction axis) {
        // Neighbour boxes are shifted by the neighbour's block coordinates and grown 0.001 so
        // touching faces count as overlapping.
        Iterator<Bounds> boxes = ((ShapeBoxesExtra) behindShape).sampphysics$mergedBoxes();
        while (boxes.hasNext()) {
            Bounds neighbour = scratch.boxBehind.exactly(boxes.next())
                    .shift(behind.getX(), behind.getY(), behind.getZ()).grow(0.001);
            if (!scratch.deepestBox.overlaps(neighbour)) continue;

            flatten(axis, scratch.deepestBox, scratch.flatDeepest);
            flatten(axis, neighbour, scratch.flatBehind);
            scratch.overlapBox.exactly(scratch.flatDeepest).clipTo(scratch.flatBehind);
            // Both boxes are flattened to a 0..1 slab along the axis, so only their cross-sections
            // are compared. The face counts as covered when the clipped overlap matches the
            // deepest box's cross-section within 0.01.
            if (Math.abs(scratch.overlapBox.volume() - scratch.flatDeepest.volume()) < 0.01)
                return true;
        }
        return false;
    }

    private PodCollisions.CollisionOutcome finish() {
        // how far the entity was carried by riding along
        double rideX = entity.getX() - startFeet.x;
        double rideY = entity.getY() - startFeet.y;
        double rideZ = entity.getZ() - startFeet.z;
        // Squared length below 1.0e-8 (about 0.0001 blocks) is treated as no ride motion.
        outcome.rideMotion = rideX * rideX + rideY * rideY + rideZ * rideZ < 1.0e-8
                ? null
                : new Vec3(rideX, rideY, rideZ);

        // A carrier chosen later in the sweep by pushBack resets leftCarrier, so only a final
        // departure clears it here.
        if (leftCarrier) outcome.carriedBy = null;

        // put the entity back where it started
        Rider.of(entity).placeQuietly(startPosition);
        outcome.moveBy = Vectors.toMinecraft(moved);
        outcome.hand();
        return outcome;
    }

    // collapses the box onto a unit slab along the axis
    private static void flatten(Direction axis, Bounds box, Bounds into) {
        // The axis is always a positive direction, so each step is 0 or 1. For X, minX becomes 0
        // and maxX becomes 1, while Y and Z are kept.
        int x = axis.getStepX(), y = axis.getStepY(), z = axis.getStepZ();
        into.set(
            box.minX * (1 - x), box.minY * (1 - y), box.minZ * (1 - z),
            box.maxX * (1 - x) + x, box.maxY * (1 - y) + y, box.maxZ * (1 - z) + z);
    }

    private void land(Pod pod, double upness) {
        outcome.verticalCollision = true;
        // Positive upness means the push points upward, so the entity rests on this pod.
        if (upness > 0.0) {
            entity.setOnGround(true);
            outcome.verticalCollisionBelow = true;
            if (outcome.carriedBy != pod && !carrierSwapped) {
                carrierSwapped = true;
                outcome.carriedBy = pod;
            }
        }

        // on near-flat ground, push straight along the up direction
        if (upness > 0.8) {
            Vector3d push = scratch.deepestPush;
            double length = push.length();
            // Writes into push: it becomes its projection on the up vector, rescaled to the
            // original length. For example, (0.1, 0.3, 0) becomes (0, 0.316, 0), so landing adds
            // no sideways slide.
            scratch.entityUpward.mul(push.dot(scratch.entityUpward), push).normalize(length);
        }
    }

    // places the block box in world space and computes the push out of it
    private boolean overlaps(Bounds box, BlockPos pos, Vector3d push) {
        Vector3d boxMiddle = box.middle(scratch.center);
        // Boxes are in pod-local block coordinates; the centre is offset by the block position and
        // then mapped to world space by the step pose.
        Vector3d placed = blockBox.getPosition().set(
            pos.getX() + boxMiddle.x, pos.getY() + boxMiddle.y, pos.getZ() + boxMiddle.z);
        scratch.stepPose.toWorld(placed);
        box.extent(blockBox.getDimensions());
        TurnedBox.pushOut(entityBox, blockBox, push);
        // A zero push, or any component left at Double.MAX_VALUE, counts as no overlap.
        return push.lengthSquared() > 0.0 && push.x != Double.MAX_VALUE && push.y != Double.MAX_VALUE && push.z != Double.MAX_VALUE;
    }

    private void pushBack(Pod pod, BlockState hit, Iterable<BlockPos> near) {
        // A block hit with no carrier makes this pod the carrier and cancels an earlier departure.
        if (outcome.carriedBy == null) {
            outcome.carriedBy = pod;
            leftCarrier = false;
        }
        Vector3d localPush = scratch.stepPose.directionToZone(scratch.deepestPush, scratch.pushLocal).normalize();
        // Rounding the local push picks the neighbour on the far side. For example, (0.95, 0.31,
        // 0) rounds to (1, 0, 0), the block at +X of the deepest one.
        int stepX = (int) Math.round(localPush.x());
        int stepY = (int) Math.round(localPush.y());
        int stepZ = (int) Math.round(localPush.z());
        BlockPos behind = scratch.blockBehind.setWithOffset(scratch.deepestBlock, stepX, stepY, stepZ);
        VoxelShape behindShape = shapeFor(blocks.getBlockState(behind), behind);
        Direction axis = Direction.get(Direction.AxisDirection.POSITIVE,
            Direction.getNearest(stepX, stepY, stepZ, Direction.NORTH).getAxis());
        // an inner face hidden by the neighbour can't push the entity
        if (coveredBehind(behindShape, behind, axis)) return;

        // pushUnit holds the unit push that stepUp and scrapeAlongWall read afterwards.
        Vector3d direction = scratch.deepestPush.normalize(scratch.pushUnit);
        double upness = direction.dot(scratch.entityUpward);
        // The push counts as vertical when it is within about 53 degrees of up or down, that is
        // when the cosine magnitude exceeds 0.6.
        boolean vertical = Math.abs(upness) > 0.6;
        outcome.firstTouch(pod, scratch.stepPose, middle, scratch.deepestPush, !vertical, hit.is(PhysicsTags.SPRINGY), hit);
        if (vertical) {
            land(pod, upness);
        } else {
            // Once set, hitPodSide stays true for the sweep, so later sideways hits also scrape.
            outcome.hitPodSide |= !stepUp(near);
            if (outcome.hitPodSide) scrapeAlongWall();
        }

        moved.add(scratch.deepestPush);
        // Also restores the box position after stepUp's probes recentred it.
        middle.add(moved, entityBox.getPosition());
    }

    private void pushOutOf(Pod pod, int step) {
        // interpolate the pod pose over this step
        Pose now = pod.pose();
        Pose before = scratch.previousPose;
        before.set(pod.lastPose());
        // A zero pivot in the previous pose is replaced by the current pivot before interpolating.
        if (before.pivot().lengthSquared() <= 0.0) before.pivot().set(now.pivot());
        before.lerp(now, (double) (step - 1) / steps, scratch.stepStartPose);
        // Step 2 of 4 interpolates from 25 percent to 50 percent of the way from the last pose to
        // the current one.
        before.lerp(now, (double) step / steps, scratch.stepPose);
        // Checks the whole tick's motion against both full-tick poses, not the step poses.
        if (!reachInZone(before, now)) {
            Engine.LOGGER.info("Skipped entity collision with a pod, its local bounds were huge or broken");
            return;
        }
        Bounds local = scratch.localSpaceBox;
        Iterable<BlockPos> near = BlockPos.betweenClosed(
            scratch.lowBlock.set(local.minX, local.minY - 1.0, local.minZ),
            scratch.highBlock.set(local.maxX, local.maxY, local.maxZ));
        blockBox.getAttitude().set(scratch.stepPose.rotation());

        if (outcome.carriedBy == pod) rideAlong(near);
        // Each pass resolves only the single deepest overlap; four passes let a corner push out
        // along several faces.
        for (int pass = 0; pass < 4; pass++) pushOutOfDeepest(pod, near);
    }

    // finds the deepest overlap among nearby blocks and pushes the entity out of it
    private void pushOutOfDeepest(Pod pod, Iterable<BlockPos> near) {
        Vector3d push = scratch.currentPush;
        Vector3d deepest = scratch.deepestPush;
        push.set(Double.MAX_VALUE);
        deepest.zero();
        // Double.MIN_VALUE is the smallest positive double, so any nonzero push beats it.
        double deepestLength = Double.MIN_VALUE;
        BlockState deepestState = null;

        for (BlockPos pos : near) {
            BlockState here = blocks.getBlockState(pos);
            VoxelShape shape = shapeFor(here, pos);
            if (here.isAir()) continue;

            Iterator<Bounds> boxes = ((ShapeBoxesExtra) shape).sampphysics$mergedBoxes();
            while (boxes.hasNext()) {
                Bounds box = boxes.next();
                if (overlaps(box, pos, push) && push.lengthSquared() > deepestLength) {
                    deepestLength = push.lengthSquared();
                    deepest.set(push);
                    // The deepest box is kept in pod-local block coordinates for coveredBehind.
                    scratch.deepestBox.exactly(box).shift(pos.getX(), pos.getY(), pos.getZ());
                    scratch.deepestBlock.set(pos);
                    deepestState = here;
                }
            }
        }
        if (deepest.lengthSquared() > 0.0) pushBack(pod, deepestState, near);
    }

    // computes the swept bounds in pod-local space and checks they are sane
    private boolean reachInZone(final Pose before, final Pose now) {
        Bounds swept = scratch.sweepCopy.set(scratch.motionBounds);
        Bounds local = scratch.localSpaceBox;
        // The world motion bounds are mapped into pod space at the start and end poses, and the
        // union is kept.
        local.fitAround(before.matrix(scratch.poseMatrix).invertAffine(), swept);
        scratch.localSpaceBoxAfter.fitAround(now.matrix(scratch.poseMatrix).invertAffine(), swept);
        local.include(scratch.localSpaceBoxAfter);

        // The limit is 64 * 48 * 36 = 110592 cubic blocks; non-finite bounds from a degenerate
        // pose also fail.
        return local.volume() <= LARGEST_LOCAL_VOLUME
            && Double.isFinite(local.minX) && Double.isFinite(local.maxX)
            && Double.isFinite(local.minY) && Double.isFinite(local.maxY)
            && Double.isFinite(local.minZ) && Double.isFinite(local.maxZ);
    }

    // moves the entity along with the pod carrying it
    private void rideAlong(Iterable<BlockPos> near) {
        Vector3d up = scratch.entityUpward;
        // For an entity 1.8 tall, the feet lie 0.9 below the middle along up.
        double feetBelowMiddle = -entity.getBoundingBox().getYsize() / 2.0;
        Vector3d toFeet = up.mul(feetBelowMiddle, scratch.middleToFeet);
        scratch.trackedFeet.set(middle).add(toFeet);
        // The feet point is taken into pod space with the step-start pose and back out with the
        // step-end pose, then middle is set from it. The entity thus follows the pod's motion over
        // this step.
        scratch.stepPose.toWorld(scratch.stepStartPose.toZone(scratch.trackedFeet)).sub(toFeet, middle);
        middle.add(moved, entityBox.getPosition());

        Vector3d feet = middle.fma(feetBelowMiddle, up, scratch.feetBelow);
        // The real entity is moved here; finish reads this displacement and then restores the
        // position.
        Rider.of(entity).placeQuietly(new Vec3(feet.x, feet.y, feet.z));
        // no solid block nearby: the entity has left its carrier
        for (BlockPos pos : near) if (!blocks.getBlockState(pos).isAir()) return;
        leftCarrier = true;
    }

    // removes the velocity into the wall and slightly damps horizontal motion
    private void scrapeAlongWall() {
        Vector3d up = scratch.entityUpward;
        Vector3d velocity = Vectors.fromMinecraft(entity.getDeltaMovement(), scratch.entityVelocity);
        // Overwrites pushUnit with the velocity component along the push.
        Vector3d lost = scratch.pushUnit.mul(scratch.pushUnit.dot(velocity));
        // Losing more than a tenth of the speed into the wall stops sprinting. For example, (0.3,
        // 0, 0) against a push of (-1, 0, 0) loses all of it.
        if (lost.length() > velocity.length() * 0.1) entity.setSprinting(false);
        Vector3d kept = velocity.sub(lost);
        double upward = up.dot(kept);
        // Only the part across the up vector is damped by 0.995; the upward part is taken out
        // first and added back unchanged.
        kept.fma(-upward, up).mul(0.995).fma(upward, up);
        entity.setDeltaMovement(Vectors.toMinecraft(kept));
    }

    private VoxelShape shapeFor(BlockState block, BlockPos at) {
        if (block.getBlock() instanceof PodBlock special) {
            VoxelShape own = special.riderShape(entity, block, blocks, at);
            // A PodBlock may return null to fall back to the standard rules.
            if (own != null) return own;
        }
        if (!(block.getBlock() instanceof ScaffoldingBlock)) return block.getCollisionShape(blocks, at);

        VoxelShape climbable = block.getCollisionShape(blocks, at, ShapeContexts.rider(entity));
        if (entity.isShiftKeyDown()) return climbable;
        // standing above the scaffolding top makes it solid
        Vector3d feet = middle.fma(
            -(entity.getBoundingBox().getYsize() / 2.0 - 0.05),
            scratch.entityUpward, scaffoldFeet);
        // The foot probe sits 0.05 above the box bottom. A block at local y 3 turns solid once the
        // feet are above 4.05.
        return scratch.stepPose.toZone(feet).y > at.getY() + 1.0 + 0.05
            ? scratch.SCAFFOLD_TOP_SHAPE : climbable;
    }

    private void start(int steps, Vec3 motion, Vec3 carriedMotion) {
        this.steps = steps;
        this.startPosition = entity.position();
        this.startFeet.set(startPosition.x, startPosition.y, startPosition.z);
        Vectors.middleOf(startBox, middle);
        scratch.entityBoxAttitude.identity();
        // This placement is overwritten by advance on the first step.
        entityBox.getPosition().set(
            middle.x + moved.x + scratch.carryMotion.x,
            middle.y + moved.y + scratch.carryMotion.y,
            middle.z + moved.z + scratch.carryMotion.z);
        entityBox.getDimensions().set(startBox.getXsize(), startBox.getYsize(), startBox.getZsize());
        entityBox.getAttitude().set(scratch.entityBoxAttitude);
        blockBox.getPosition().zero();
        blockBox.getDimensions().zero();
        blockBox.getAttitude().identity();
        // moved is zeroed only after the box placement above has used it.
        moved.zero();
        wantedPerStep.set(motion.x, motion.y, motion.z);
        carriedPerStep.set(carriedMotion.x, carriedMotion.y, carriedMotion.z);
    }

    // tries to step the entity up onto the obstacle; returns false if it is a wall
    private boolean stepUp(Iterable<BlockPos> near) {
        if (!entity.onGround()) return false;
        Vector3d away = scratch.pushUnit;
        // Movement already heading away from the obstacle counts as a step, not a wall.
        if (moved.dot(away) > 0.0) return true;

        double highest = entity.maxUpStep();
        Vector3d lastPush = scratch.lastStepPush.zero();
        int blocked = 0;
        int free = 0;
        entityBox.getDimensions().set(startBox.getXsize(), startBox.getYsize(), startBox.getZsize())
            .add(0.1, 0.1, 0.1);
        double rise;
        // With maxUpStep 0.6, heights 0 to 0.5625 are tried in sixteenths. If 0 and 0.0625 touch
        // but 0.125 is free, the entity rises 0.125.
        for (rise = 0.0; rise <= highest; rise += 0.0625) {
            Vector3d raised = scratch.raisedMiddle.set(middle)
                .fma(rise, scratch.entityUpward).fma(-0.125, away);
            if (!touchesAt(near, raised)) { free++; break; }
            lastPush.set(scratch.currentPush);
            blocked++;
        }
        entityBox.getDimensions().set(startBox.getXsize(), startBox.getYsize(), startBox.getZsize());
        // Success needs a blocked height, then a free one, with the last blocking push mostly
        // upward (cosine above 0.8).
        if (free > 0 && blocked > 0 && lastPush.normalize().dot(scratch.entityUpward) > 0.8) {
            moved.fma(rise, scratch.entityUpward).fma(-0.0625, away);
            return true;
        }
        return false;
    }

    // whether the entity box centred at the given point overlaps any nearby block
    private boolean touchesAt(Iterable<BlockPos> near, Vector3d at) {
        entityBox.recenterAt(at);

        for (BlockPos pos : near) {
            BlockState here = blocks.getBlockState(pos);
            // Probes use plain collision shapes, not shapeFor, so PodBlock and scaffolding rules
            // don't apply here.
            VoxelShape shape = here.getCollisionShape(blocks, pos);
            if (here.isAir()) continue;
            Iterator<Bounds> boxes = ((ShapeBoxesExtra) shape).sampphysics$mergedBoxes();
            while (boxes.hasNext()) if (overlaps(boxes.next(), pos, scratch.currentPush)) return true;
        }
        return false;
    }
}
