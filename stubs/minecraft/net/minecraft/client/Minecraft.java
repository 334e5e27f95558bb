// Stand-in for the game: only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public HitResult hitResult;
    public MultiPlayerGameMode gameMode;
    public GameRenderer gameRenderer = new GameRenderer();
    public Options options = new Options();
    public Screen screen;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ToastManager toastManager = new ToastManager();
    private final Window window = new Window();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the task; the game queues it to run on its main thread.
     */
    public void execute(Runnable task) {
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public Window getWindow() {
        return window;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /**
     * Always null here; the game gives the entity that the view follows.
     */
    public Entity getCameraEntity() {
        return null;
    }
}
