// Stand-in for the game: only what this mod calls.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}
