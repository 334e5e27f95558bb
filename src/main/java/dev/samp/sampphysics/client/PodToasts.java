package dev.samp.sampphysics.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Vector3dc;

/// Toasts about problems with pods.
///
public final class PodToasts {
    private PodToasts() {}

    /// Pops a toast on the client's thread, its red title given the block position of `where`.
    public static void show(Minecraft game, SystemToast.SystemToastId id, String titleKey, Vector3dc where, String detailKey) {
        // Floored rather than cast, so negative coordinates name the block they lie in: -0.5 gives
        // -1.
        String spot = Mth.floor(where.x()) + ", " + Mth.floor(where.y()) + ", " + Mth.floor(where.z());
        // With the same id, addOrUpdate replaces the text of a toast still on screen instead of
        // adding a second.
        game.execute(() -> SystemToast.addOrUpdate(ProblemToasts.toastsOf(game), id, Component.translatable(titleKey, Component.literal(spot)).withStyle(ChatFormatting.RED), Component.translatable(detailKey)));
    }
}
