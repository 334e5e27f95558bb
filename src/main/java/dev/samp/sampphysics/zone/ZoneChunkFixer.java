package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.Engine;

import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;

/**
 * Brings chunks saved by an older version of the game up to the current format before they are read.
 *
 * <p>The sections and block entities of each chunk are run through the vanilla chunk fixer.
 */
final class ZoneChunkFixer {
    private ZoneChunkFixer() {}

    /**
     * The chunks brought up to the running data version.
     *
     * <p>No copy is made when nothing needs fixing.
     */
    static CompoundTag upgraded(CompoundTag chunks) {
        int running = SharedConstants.getCurrentVersion().dataVersion().version();
        CompoundTag fixed = null;
        boolean toldNewer = false;
        for (var key : chunks.keySet()) {
            var chunk = chunks.getCompoundOrEmpty(key);
            // A chunk without a data version gets -1 and is skipped below.
            int saved = NbtUtils.getDataVersion(chunk, -1);
            // The warning is logged at most once per call, however many chunks are newer.
            if (saved > running && !toldNewer) {
                // A tag saved by a newer version is read as it is, and this is only told once
                toldNewer = true;
                Engine.LOGGER.warn("A pod was saved by a newer version of the game (data version {}, this one is {}). "
                        + "It loads without being converted", saved, running);
            }
            // Chunks without a version, at the running version or newer are left as they are.
            if (saved < 0 || saved >= running) {
                continue;
            }
            if (fixed == null) {
                // Copied only when the first chunk needing work is found, so the fixes go into the
                // copy and not into the tag given.
                fixed = chunks.copy();
            }
            upgradeChunk(fixed.getCompoundOrEmpty(key), saved);
        }
        // Nothing to fix returns the very same tag instance.
        return fixed == null ? chunks : fixed;
    }

    /**
     * Runs the chunk fixer over a chunk and writes the result back onto it.
     *
     * <p>The sections are listed in the order of their keys for the fixer and put back under the
     * same keys afterwards.
     */
    private static void upgradeChunk(CompoundTag chunk, int savedVersion) {
        var sections = chunk.getCompoundOrEmpty("sections");
        // The keys are snapshotted so that list position n maps back to the same section key after
        // fixing.
        var indexes = List.copyOf(sections.keySet());
        var inOrder = new ListTag();
        for (var index : indexes) {
            inOrder.add(sections.getCompoundOrEmpty(index));
        }
        var likeVanilla = new CompoundTag();
        // Builds the layout the vanilla chunk fixer reads, with sections as a list rather than
        // under keys.
        likeVanilla.put("sections", inOrder);
        likeVanilla.put("block_entities", chunk.getListOrEmpty("block_entities"));
        var upgraded = DataFixTypes.CHUNK.updateToCurrentVersion(
                DataFixers.getDataFixer(), likeVanilla, savedVersion);
        var upgradedSections = upgraded.getListOrEmpty("sections");
        for (int n = 0; n < indexes.size(); n++) {
            // Relies on the fixer keeping the number and order of sections; a missing entry comes
            // back as an empty tag.
            sections.put(indexes.get(n), upgradedSections.getCompoundOrEmpty(n));
        }
        // Only sections and block entities are taken from the fixer's result; other keys of the
        // chunk stay as they were.
        chunk.put("block_entities", upgraded.getListOrEmpty("block_entities"));
    }
}
