package dev.samp.sampphysics.save;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * One pod's identity as it is written in its own file.
 *
 * <p>Each pod lives in its own {@code .pod} file. The file for a given pod is found from its
 * UUID alone.
 */
public record PodRecord(
        UUID id,
        Pose pose,
        Bounds box,
        List<UUID> loadsWith,
        CompoundTag tag) {}
