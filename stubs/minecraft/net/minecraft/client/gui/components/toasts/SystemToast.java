// Stand-in for the game: only what this mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    /**
     * Shows nothing; the game adds a toast or updates the one with this id.
     */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
    }

    public static class SystemToastId {
    }
}
