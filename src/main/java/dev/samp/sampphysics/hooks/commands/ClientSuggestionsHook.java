package dev.samp.sampphysics.hooks.commands;

import dev.samp.sampphysics.commands.AimedPod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Where;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

///|
/// Tells client-side command suggestions which pod the player is aiming at.
@Mixin(ClientSuggestionProvider.class)
public class ClientSuggestionsHook implements AimedPod {
    @Shadow
    @Final
    private Minecraft minecraft;

    ///| The id of the pod drawn at the current hit location, or null.
    @Override
    public @Nullable UUID sampphysics$aimedPod() {
        // hitResult is null until the client has one. Any hit type counts, and only its x and z
        // pick the pod.
        var hit = this.minecraft.hitResult;
        Pod pod = hit == null
            ? null
            : Where.shown(hit.getLocation().x, hit.getLocation().z);
        // No pod is drawn at that spot, so suggestions get no pod id.
        return pod == null ? null : pod.id();
    }
}
