/*
 * Base for client and server pods. A pod holds its level, a fixed id, a `Zone` made by the
 * subclass, and a `Placement` with the current and previous transforms and world boxes.
 * `refreshBounds` refits the box from the zone's block bounds, and `rememberPose` and
 * `catchUpLastBounds` copy current state into the previous copies that interpolation and swept
 * boxes read. Removal is just a flag that other code checks.
 */
package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.world.Seen;
import dev.samp.sampphysics.zone.Zone;

import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Base class for pods. A pod has a {@link Zone} */
public abstract class Pod implements dev.samp.sampphysics.api.Pod {
    private final Level level;
    private final UUID id;
    private final Placement place;
    private final Zone zone;
    private @Nullable String name;
    private boolean removed;

    protected Pod(final Level levelAccess, final UUID id, final int zoneX, final int zoneZ, final Pose spawn) {
        this.level = levelAccess;
        this.id = id;
        final PodGrid grid = PodGrid.forLevel(levelAccess);
        // Checked before anything is built, so a level with no grid never gets a partly made pod.
        if (grid == null) throw new IllegalStateException("This level has no pod grid, a pod cannot live in it");
        // `makeZone` runs from this constructor, before any subclass fields are set, so an
        // override must use only its arguments and `this`.
        zone = makeZone(grid, zoneX, zoneZ);
        place = new Placement(spawn);
    }

    @Override public AABB box() {
        return enclosingBox().aabb();
    }

    public void catchUpLastBounds() {
        place.keepBox();
    }

    /** Axis aligned world box of the pod, fit from the zone's local block bounds. */
    public Bounds enclosingBox() {
        return place.box();
    }

    @Override public Level getLevel() {
        return level;
    }

    @Override public UUID id() {
        return id;
    }

    @Override public boolean isRemoved() {
        return removed;
    }

    /** The transform at the step before the current one. Interpolate between this and the current one. */
    @Override public Pose lastPose() {
        return place.before();
    }

    public void markForRemoval() {
        // Only sets a flag; the zone is cleaned up in `onRemove`.
        removed = true;
    }

    @Override public @Nullable String name() {
        return name;
    }

    public void onRemove() {
        // The zone is cleaned up before the pod is marked.
        zone.onRemove();
        markForRemoval();
    }

    public Placement placement() {
        return place;
    }

    /** The transform in the current step. */
    @Override public Pose pose() {
        return place.now();
    }

    public void refreshBounds() {
        final BlockBounds bounds = this.zone.getBoundingBox();
        assert bounds != null : "the zone has no bounds yet";
        // `placeBox` saves the old box as `boxBefore` before refitting, so two refits in one tick
        // leave `boxBefore` equal to the first refit, not last tick's box.
        place.placeBox(bounds);
    }

    public void rememberPose() {
        place.keepPose();
    }

    public void rename(final @Nullable String to) {
        name = to;
    }

    public void tick() {
        this.zone.tick();
    }

    @Override public String toString() {
        final ChunkPos zone = this.zone.zoneCoords;

        return "[name=%s, id=%s, zone at %d,%d]".formatted(name, id, zone.x(), zone.z());
    }

    @Override public Vec3 velocityAt(final Vec3 worldPoint) {
        // Converts the point to JOML, asks `Seen` for the motion there, and converts the answer
        // back to Minecraft's `Vec3`.
        return Vectors.toMinecraft(Seen.motionOf(this, Vectors.fromMinecraft(worldPoint), new Vector3d()));
    }

    @Override public Zone zone() {
        return zone;
    }

    /** Called when the zone's block bounds changed. */
    public void zoneResized() {
    }

    /**
     * Subclasses pick the zone type; see the constructor for when this runs.
     */
    protected abstract Zone makeZone(PodGrid grid, int zoneX, int zoneZ);
}
