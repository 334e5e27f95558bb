/*
 * Adapts one LivePod's mod data to the vanilla data command's DataAccessor, so get, merge and
 * modify work on that tag. getData gives an empty compound when the pod stores none, and setData
 * hands the edited tag back to the pod. Every message names the pod by its toString.
 */
package dev.samp.sampphysics.commands;

import dev.samp.sampphysics.pod.LivePod;

import java.util.Locale;

import net.minecraft.commands.arguments.NbtPathArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.data.DataAccessor;

/** {@code data} command target pointing at a single pod's mod data. */
public class PodDataTarget implements DataAccessor {

    /**
     * Fixed at construction, so one accessor always reads and writes the same pod.
     */
    private final LivePod target;

    public PodDataTarget(LivePod edited) {
        target = edited;
    }

    @Override
    public CompoundTag getData() {
        CompoundTag stored = target.modData();
        // A null store becomes a new empty compound, so path lookups see an empty tag. That tag
        // reaches the pod only if setData is called with it.
        return stored == null ? new CompoundTag() : stored;
    }

    @Override
    public void setData(CompoundTag data) {
        target.setModData(data);
    }

    @Override
    public Component getModifiedSuccess() {
        return Component.translatable("commands.data.pod.modified", target.toString());
    }

    @Override
    public Component getPrintSuccess(Tag queried) {
        return Component.translatable("commands.data.pod.query", target.toString(), NbtUtils.toPrettyComponent(queried));
    }

    @Override
    public Component getPrintSuccess(NbtPathArgument.NbtPath path, double scale, int value) {
        // Locale.ROOT with two decimals shows a scale of 0.5 as "0.50" with a dot, whatever the
        // server's locale.
        return Component.translatable("commands.data.pod.get",
                path.asString(), target.toString(), String.format(Locale.ROOT, "%.2f", scale), value);
    }
}
