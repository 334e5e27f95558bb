// Stand-in for Fabric API: only what this mod calls.
package net.fabricmc.fabric.impl.attachment;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Both methods do nothing here; in Fabric API they read and write the target's data attachments.
 */
public interface AttachmentTargetImpl {
    default void fabric_readAttachmentsFromNbt(ValueInput input) {
    }

    default void fabric_writeAttachmentsToNbt(ValueOutput output) {
    }
}
