package dev.samp.sampphysics.zone;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.impl.attachment.AttachmentTargetImpl;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Fabric attachment data and chunk load events for pod chunks, which are not loaded or saved
 * through the chunk map.
 */
public final class ZoneChunkExtras {
    private ZoneChunkExtras() {}

    /// Reads a chunk's Fabric attachments from its saved tag.
    public static void readAttachments(CompoundTag saved, RegistryAccess registries, LevelChunk chunk) {
        ((AttachmentTargetImpl) chunk).fabric_readAttachmentsFromNbt(
                TagValueInput.create(ProblemReporter.DISCARDING, registries, saved));
    }

    /// Fires the Fabric chunk load event for a loaded chunk.
    public static void tellLoaded(LevelChunk chunk) {
        // The level cast assumes the chunk sits on a server level.
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad((ServerLevel) chunk.getLevel(), chunk, false);
    }

    /// Writes a chunk's Fabric attachments and merges them into the saved tag.
    public static void writeAttachments(CompoundTag saved, RegistryAccess registries, LevelChunk chunk) {
        // Problems met while writing the attachments are discarded, not reported.
        var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        ((AttachmentTargetImpl) chunk).fabric_writeAttachmentsToNbt(out);
        // Keys already in the saved tag and not written by the attachments stay; keys of the same
        // name are replaced.
        saved.merge(out.buildResult());
    }
}
