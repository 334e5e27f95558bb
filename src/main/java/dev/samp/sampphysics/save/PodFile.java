package dev.samp.sampphysics.save;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.zone.ZoneRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One pod, as it is written into its own {@code .pod} file.
 *
 * <p>The format is version 4: each pod keeps its own file.
 */
public final class PodFile {

    /** Squared speed at or below this does not earn a place in the file. */
    private static final double MOVING = 0.1 * 0.1;
    /** Squared spin at or below this earns no place in the file. */
    private static final double TURNING = Math.toRadians(1.0) * Math.toRadians(1.0);

    private PodFile() {}

    // ---- Write: live pod -> record ----

    /** Captures a live pod as a record, with the pods it loads with. */
    public static PodRecord of(LivePod pod, List<UUID> loadsWith) {
        // The list is copied, so removing this pod's own id never changes the caller's list.
        List<UUID> others = new ArrayList<>(loadsWith);
        others.remove(pod.id()); // a pod never lists itself

        // The file's pose has its pivot on the mass block centre. The record returned below
        // carries a copy of the live pose instead.
        Pose pose = aroundMass(pod);
        Bounds box = new Bounds(pod.enclosingBox());

        CompoundTag tag = new CompoundTag();
        tag.putInt("format", SaveFiles.FORMAT);
        tag.put("id", PodTag.ints(pod.id()));
        tag.put("pose", pose(pose));
        // The box is stored as min x, y, z, then max x, y, z. read() unpacks it in that order.
        tag.put("box", PodTag.numbers(
                box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));

        Motion motion = pod.motion();
        Vector3d v = motion.velocity(new Vector3d());
        Vector3d omega = motion.spin(new Vector3d());
        // MOVING is 0.01, so only a speed above 0.1 is written. When the key is absent, PodRestore
        // restores zero speed.
        if (v.lengthSquared() > MOVING) tag.put("speed", PodTag.numbers(v.x, v.y, v.z));
        if (omega.lengthSquared() > TURNING) tag.put("spin", PodTag.numbers(omega.x, omega.y, omega.z));

        if (pod.name() != null) tag.putString("name", pod.name());
        if (!others.isEmpty()) tag.put("loads_with", PodTag.ids(others));

        // What mods put on the shell. See LivePod.modData.
        if (pod.modData() != null) tag.put("mod_data", pod.modData());

        tag.put("zone", ZoneRecord.write(pod.zone()));
        return new PodRecord(pod.id(), new Pose(pod.pose()), box, others, tag);
    }

    // ---- Read: record -> what is needed to place a pod ----

    /**
     * Reads the start of a pod file: its identity, where it sits, its bounds, and the other
     * pods it moves with, without building a live pod yet.
     *
     * <p>The work after this point, getting a zone, waking the pod, is {@link PodRestore}'s.
     *
     * @throws IllegalArgumentException if the record has no id or is not of save format 4
     */
    public static PodRecord read(CompoundTag tag) {
        UUID id = PodTag.id(tag, "id");
        // The id and the format are checked before anything else is read, so a record of another
        // format is never half-parsed.
        if (id == null || tag.getIntOr("format", 0) != SaveFiles.FORMAT) {
            throw new IllegalArgumentException("not a pod file of save format 4");
        }
        double[] b = PodTag.numbers(tag, "box", 6);
        return new PodRecord(
                id,
                pose(tag.getCompoundOrEmpty("pose")),
                new Bounds(b[0], b[1], b[2], b[3], b[4], b[5]),
                PodTag.ids(tag.getListOrEmpty("loads_with")),
                tag);
    }

    // ---- helpers ----

    static Pose pose(CompoundTag tag) {
        double[] at = PodTag.numbers(tag, "at", 3);
        double[] rotation = PodTag.numbers(tag, "turn", 4);
        double[] pivot = PodTag.numbers(tag, "pivot", 3);
        // The quaternion takes x, y, z, w. This is the order pose(Pose) writes under "turn".
        return new Pose(
                new Vector3d(at[0], at[1], at[2]),
                new Quaterniond(rotation[0], rotation[1], rotation[2], rotation[3]),
                new Vector3d(pivot[0], pivot[1], pivot[2]));
    }

    /**
     * Puts the pose's pivot on the weights' block centre, adjusting the position to match
     * so the body is where it is.
     */
    private static Pose aroundMass(LivePod pod) {
        // This is a copy, so the live pod's pose is left untouched.
        Pose aroundMass = new Pose(pod.pose());
        Vector3dc block = pod.weights().blockCentre();
        // The new position is the world point of the block centre under the old pose. The rotation
        // is unchanged, so moving the pivot onto that point leaves the body where it was.
        aroundMass.position().set(pod.pose().toWorld(new Vector3d(block)));
        aroundMass.pivot().set(block);
        return aroundMass;
    }

    private static CompoundTag pose(Pose pose) {
        Vector3dc position = pose.position();
        org.joml.Quaterniondc rotation = pose.rotation();
        Vector3dc pivot = pose.pivot();
        CompoundTag tag = new CompoundTag();
        tag.put("at", PodTag.numbers(position.x(), position.y(), position.z()));
        tag.put("turn", PodTag.numbers(rotation.x(), rotation.y(), rotation.z(), rotation.w()));
        tag.put("pivot", PodTag.numbers(pivot.x(), pivot.y(), pivot.z()));
        return tag;
    }
}
