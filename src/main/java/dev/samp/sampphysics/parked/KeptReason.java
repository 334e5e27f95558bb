package dev.samp.sampphysics.parked;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Why a pod was kept loaded, with optional detail data. */
public record KeptReason(String why, Tag detail) {

    /** Kept loaded by a command. */
    public static final KeptReason BY_COMMAND =
            new KeptReason("sampphysics:command_forced", new CompoundTag());
}
