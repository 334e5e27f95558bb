package dev.samp.sampphysics.pod;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3d;

/// Sky light level seen by a drawn pod, used to dim the sky half of its packed light.
public final class SkyShade {

    /// Marker meaning the light level has not been looked up yet.
    private static final int NOT_YET = -1;

    /// The pod this belongs to.
    private final DrawnPod pod;
    /// Scratch for the midpoint of the pod's enclosing box.
    private final Vector3d middle;
    /// The sky light level, from 0 (no sky light) up to 15.
    private int sky;

    SkyShade(final DrawnPod pod) {
        this.pod = pod;
        this.middle = new Vector3d();
        this.sky = NOT_YET;
    }

    /// Scales the sky half of `packedLight` (above the lower 20 bits) by this pod's [#sky], keeping the
    /// block-light half (the lower 20 bits) untouched.
    public int dimPacked(final int packedLight) {
        // Block light keeps the low 20 bits and the scaled sky level goes back above them. `<<`
        // binds tighter than `&`, which binds tighter than `|`, so no brackets are needed. For
        // example, a pod sky of 15 leaves the value unchanged, and a pod sky of 0 clears the sky
        // half.
        return packedLight & 0xfffff | this.dim(packedLight >> 20) << 20;
    }

    /// How much of a sky light level `sl` (0-15) is left once scaled by this pod's [#sky].
    public int dim(final int sl) {
        // The cast truncates toward zero. While `sky()` stays within 0-15, the result is never
        // above `sl`.
        return (int) (sl * (this.sky() / 15f));
    }

    /// The pod's sky light level, looked up on first use: 0 with no sky light up to 15.
    public int sky() {
        // -1 can never be a real reading, since levels run from 0 to 15. The first call triggers
        // the lookup, and later calls reuse the cached level until `update` runs.
        if (this.sky == NOT_YET) {
            this.sky = this.look();
        }

        return this.sky;
    }

    /// Refresh the light level now.
    void update() {
        // Looks the level up again even if a value is already cached.
        this.sky = this.look();
    }

    /// Read the sky light level of the world at `(x, y, z)`.
    private static int at(final ClientLevel level, final double x, final double y, final double z) {
        // `BlockPos.containing` floors each coordinate, so any point inside a block reads that
        // block's light.
        return level.getBrightness(LightLayer.SKY, BlockPos.containing(x, y, z));
    }

    /// Read the world's sky light around the pod: for small pods at its position (or one block above or
    /// below if that is dark), otherwise at the centre and four corners of its enclosing box, keeping the
    /// brightest reading.
    private int look() {
        final var level = this.pod.getLevel();
        final var centre = this.pod.pose().position();
        final var box = this.pod.enclosingBox();

        // Small pods: probe the position, then one block above and one below
        if (box.volume() < 9) {
            int probe = at(level, centre.x(), centre.y(), centre.z());
            if (probe == 0) {
                probe = at(level, centre.x(), centre.y() + 1, centre.z());
            }

            if (probe == 0) {
                probe = at(level, centre.x(), centre.y() - 1, centre.z());
            }

            return probe;
        }

        // Probe the box centre and its four horizontal corners, slightly above the middle height
        box.middle(this.middle);
        final double y = this.middle.y + 0.1;

        // A negative reading is raised to 0, and the result is the brightest of the five probes.
        int hit = Math.max(0, at(level, this.middle.x, y, this.middle.z));
        // The max corners are floored too, so a box ending on a whole coordinate reads the block
        // just past it.
        hit = Math.max(hit, at(level, box.minX, y, box.minZ));
        hit = Math.max(hit, at(level, box.maxX, y, box.minZ));
        hit = Math.max(hit, at(level, box.minX, y, box.maxZ));
        return Math.max(hit, at(level, box.maxX, y, box.maxZ));
    }

}
