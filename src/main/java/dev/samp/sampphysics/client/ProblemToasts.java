package dev.samp.sampphysics.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.ToastManager;

/// Ids for the toasts about pods that failed to load, save or simulate.
///
public final class ProblemToasts {
    // One id each rather than one for the lot.
    // Popping one problem must not swap out the message of one still standing.

    public static final SystemToast.SystemToastId LOAD_PROBLEM = new SystemToast.SystemToastId();
    public static final SystemToast.SystemToastId SAVE_PROBLEM = new SystemToast.SystemToastId();
    public static final SystemToast.SystemToastId PHYSICS_PROBLEM = new SystemToast.SystemToastId();

    private ProblemToasts() {}

    /**
     * All pod toasts go through this manager, so the ids above decide which toast an addOrUpdate
     * replaces.
     */
    public static ToastManager toastsOf(Minecraft game) {
        return game.getToastManager();
    }
}
