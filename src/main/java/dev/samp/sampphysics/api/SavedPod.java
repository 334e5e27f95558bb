package dev.samp.sampphysics.api;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * One saved pod as the storage reports it.
 *
 * @param chunk      the chunk holding the pod's records
 * @param place      where the pod is stored
 * @param id         the pod's id, or {@code null} when unreadable
 * @param pose       the pod's pose, or {@code null}
 * @param box        the pod's box, or {@code null}
 * @param loadsWith  ids of the pods it loads together with
 * @param tag        the saved data, or {@code null}
 * @param handle     the storage's own handle for the pod
 */
public record SavedPod(ChunkPos chunk, String place,
                       @Nullable UUID id, @Nullable PoseCopy pose, @Nullable AABB box,
                       List<UUID> loadsWith, @Nullable CompoundTag tag, Object handle) {

    /** Whether the saved pod could be read, that is, has an id. */
    public boolean readable() {
        // Only the id is checked. A readable pod may still have a null pose, box or tag.
        return id != null;
    }

    @Override
    @Nullable
    public UUID id() {
        return id;
    }

    @Override
    @Nullable
    public PoseCopy pose() {
        return pose;
    }

    @Override
    @Nullable
    public AABB box() {
        return box;
    }

    @Override
    @Nullable
    public CompoundTag tag() {
        return tag;
    }
}
