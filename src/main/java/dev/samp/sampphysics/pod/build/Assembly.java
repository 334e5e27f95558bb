package dev.samp.sampphysics.pod.build;

import dev.samp.sampphysics.anchor.Anchor;
import dev.samp.sampphysics.anchor.Anchors;
import dev.samp.sampphysics.fabric.PodExtensions;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.CellVolume;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.world.Where;
import dev.samp.sampphysics.zone.Zone;

import it.unimi.dsi.fastutil.Pair;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/// One-off assembly of a pod from server static blocks ("the assemble action").
public final class Assembly {

    /// The level to assemble blocks on.
    private final ServerLevel level;
    /// The world position the blocks rotated/moved from.
    private final BlockPos pivot;
    /// The blocks to move.
    private final Iterable<BlockPos> blocks;
    /// The bounding box of the blocks, used to find hanging entities and anchors to carry along.
    private final BlockBounds area;

    /// The pod the blocks currently sit in, or `null` if they are in the plain world.
    @Nullable
    private final LivePod parent;
    /// The parent pod's velocity, captured before the new pod is created.
    private final Vector3d parentVelocity;
    /// The parent pod's spin, captured before the new pod is created.
    private final Vector3d parentSpin;
    /// The parent pod's pose before the blocks were moved out.
    @Nullable
    private Pose parentPose;

    private Assembly(final ServerLevel level, final BlockPos pivot, final Iterable<BlockPos> blocks, final BlockBounds area) {
        this.level = level;
        this.pivot = pivot;
        this.blocks = blocks;
        this.area = area;
        // This is the pod holding the pivot, or `null` when the pivot is in the plain world.
        this.parent = (LivePod) Where.pod(level, pivot);
        // The buffers stay zero unless `run` finds a parent and fills them.
        this.parentVelocity = new Vector3d();
        this.parentSpin = new Vector3d();
    }

    /// Build a new pod from the given blocks and return it.
    public static LivePod make(final ServerLevel level, final BlockPos pivot, final Iterable<BlockPos> blocks, final BlockBounds area) {
        return new Assembly(level, pivot, blocks, area).run();
    }

    /// Carry the anchors standing on the blocks we just moved over into the new pod, adjusting positions for the move.
    private void carryAnchors(final LivePod pod, final QuarterTurn move) {
        final Anchors anchors = Anchors.of(this.level);
        // Anchors are selected by the bounding box, so any anchor inside it moves, whether or not
        // it stands on a moved block.
        for (final Pair<UUID, Anchor> listed : anchors.inside(this.area)) {
            final Anchor old = listed.value();
            final Vector3d moved = Vectors.fromMinecraft(move.apply(Vectors.toMinecraft(old.at())));
            anchors.put(listed.key(), new Anchor(true, pod.id(), moved, old.fallback()));
        }
    }

    /// Move hanging entities that hang on a block being moved over.
    private void carryHanging(final QuarterTurn move) {
        // Only entities within 2 blocks of the bounding box are considered.
        final List<Entity> near = this.level.getEntitiesOfClass(Entity.class, this.area.aabb().inflate(2));
        if (near.isEmpty()) {
            return;
        }

        // The filled-cell set is built only when there is at least one nearby entity to test.
        final CellVolume cells = CellVolume.covering(this.blocks);
        for (final Entity entity : near) {
            if (!(entity instanceof HangingEntity hanger)) {
                continue;
            }

            // It moves along if any block of its support box is one of the moved blocks
            final boolean hangsOnMoved = BlockPos.betweenClosedStream(hanger.calculateSupportBox())
                    .anyMatch(held -> cells.isFilled(held.getX(), held.getY(), held.getZ()));

            if (hangsOnMoved) {
                entity.setPos(move.apply(entity.position()));
            }
        }
    }

    /// Give a pod made of blocks taken out of a parent pod the parent's world placement and velocity, and
    /// record the split if the parent still exists.
    private void inherit(final LivePod pod, @Nullable final LivePod liveParent) {
        // This keeps the parent-local pose from before the world conversion; `bornFrom` receives
        // it.
        final Pose asBefore = new Pose(pod.pose());

        // Turn the position, local to the parent, into a world position
        this.parentPose.toWorld(pod.pose().position());

        // Offset from the parent's position; with the parent's spin it gives the velocity imparted by rotation
        final Vector3d arm = pod.pose().position().sub(this.parentPose.position(), new Vector3d());
        if (!pod.isRemoved()) {
            pod.motion().addVelocity(this.parentSpin.cross(arm, arm).add(this.parentVelocity), this.parentSpin);
        }

        // `liveParent` is `null` once the parent has been removed, and then no split is recorded.
        if (liveParent != null) {
            pod.splits().bornFrom(liveParent, asBefore);
        }
    }

    /// @see #make(ServerLevel, BlockPos, Iterable, BlockBounds)
    private LivePod run() {
        final Pose start = new Pose();
        // Starts at the centre of the pivot block, in the parent's local space if there is a
        // parent.
        start.position().set(this.pivot.getX() + 0.5, this.pivot.getY() + 0.5, this.pivot.getZ() + .5);

        if (this.parent != null) {
            if (this.parent.isRemoved()) {
                throw new RuntimeException("cannot assemble blocks inside a removed pod");
            }

            this.parentPose = new Pose(this.parent.pose());
            // Puts the start at the pivot's world position, turned with the parent.
            this.parentPose.toWorld(start.position());
            start.rotation().set(this.parentPose.rotation());

            final Motion parentMotion = this.parent.motion();
            parentMotion.velocity(this.parentVelocity);
            parentMotion.spin(this.parentSpin);
        }

        final LivePod pod = (LivePod) PodGrid.forLevel(this.level).addNewPod(start);
        final Zone zone = pod.zone();

        // The zone's middle chunk must exist before blocks are carried into it.
        zone.createEmptyChunk(zone.middleChunk());

        final BlockPos middle = zone.middleBlock();
        // Zero turns with `Rotation.NONE` make this a pure translation from the pivot to the
        // zone's middle block.
        final QuarterTurn move = new QuarterTurn(this.pivot, middle, 0, Rotation.NONE, this.level);

        PodExtensions.beforeAssemble(this.level, this.blocks);
        // The hanging test only compares support boxes with the original block positions, so it
        // runs before the blocks leave.
        this.carryHanging(move);
        MovePlan.carry(this.level, move, this.blocks);

        final Pose pose = pod.pose();
        final Vector3dc barycentre = pod.weights().centre();
        if (barycentre != null) {
            // The barycentre is in zone coordinates, so it is shifted back by pivot − middle. For
            // example, pivot (10,64,10), middle (1000,64,1000) and barycentre (1000.5,64.5,1000.5)
            // give (10.5,64.5,10.5).
            pose.position().set(
                (double) this.pivot.getX() - middle.getX() + barycentre.x(),
                (double) this.pivot.getY() - middle.getY() + barycentre.y(),
                (double) this.pivot.getZ() - middle.getZ() + barycentre.z()
            );
        } else {
            // With no barycentre, the pose pivots on the middle block's centre and sits at the
            // pivot block's corner.
            pose.pivot().set(middle.getX() + 0.5, middle.getY() + 0.5, middle.getZ() + 0.5);
            pose.position().set(this.pivot.getX(), this.pivot.getY(), this.pivot.getZ());
        }

        if (this.parent != null) {
            this.inherit(pod, this.parent.isRemoved() ? null : this.parent);
        }

        if (!pod.isRemoved()) {
            // The motion is moved to the final pose only after `inherit` has turned it into world
            // space.
            pod.motion().moveTo(pod.pose().position(), pod.pose().rotation());
        }

        // The final pose is remembered before the bounds are refreshed and the last bounds caught
        // up.
        pod.rememberPose();
        pod.refreshBounds();
        pod.catchUpLastBounds();

        this.carryAnchors(pod, move);
        return pod;
    }

}
