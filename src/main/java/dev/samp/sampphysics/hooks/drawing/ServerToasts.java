/*
 * Shows pod failure toasts on the integrated server's client. Each of the three methods calls
 * PodToasts.show with a problem kind, a message key, the world position involved and a follow-up
 * key.
 */
package dev.samp.sampphysics.hooks.drawing;

import dev.samp.sampphysics.client.PodToasts;
import dev.samp.sampphysics.client.ProblemToasts;
import dev.samp.sampphysics.client.ServerToastExtra;
import dev.samp.sampphysics.pod.LivePod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Shows pod load, save and physics failure toasts from the integrated server.
 */
@Mixin(IntegratedServer.class)
public abstract class ServerToasts implements ServerToastExtra {
    /**
     * The client instance the integrated server holds, used as the target of every toast.
     */
    @Shadow @Final private Minecraft minecraft;

    @Override
    public void sampphysics$toastLoadFailure(Vector3dc where) {
        PodToasts.show(minecraft, ProblemToasts.LOAD_PROBLEM, "pod.toast.loadFailure", where, "pod.toast.checkLog");
    }

    @Override
    public void sampphysics$toastSaveFailure(Vector3dc where) {
        PodToasts.show(minecraft, ProblemToasts.SAVE_PROBLEM, "pod.toast.saveFailure", where, "pod.toast.checkLog");
    }

    @Override
    public void sampphysics$toastPhysicsFailure(LivePod pod) {
        // Takes its position from the pod's current pose, and unlike the load and save toasts it
        // follows up with the recovery key instead of the check-log key.
        PodToasts.show(minecraft, ProblemToasts.PHYSICS_PROBLEM, "pod.toast.physicsFailure", pod.pose().position(), "pod.toast.attemptingRecovery");
    }
}
