/*
 * Appends the text from Engine.crashNote to the details a crash report writes, at the end of
 * getDetails so that it follows the game's own sections.
 */
package dev.samp.sampphysics.hooks.report;

import dev.samp.sampphysics.Engine;

import net.minecraft.CrashReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every crash report says where bugs in this mod are reported. */
@Mixin(CrashReport.class)
public abstract class CrashReportNote {
    // After the game's own details, so the note ends them.
    @Inject(method = "getDetails(Ljava/lang/StringBuilder;)V", at = @At("TAIL"))
    private void sampphysics$addCrashNote(StringBuilder details, CallbackInfo ci) {
        // This runs for every report, whatever caused the crash.
        details.append(Engine.crashNote());
    }
}
