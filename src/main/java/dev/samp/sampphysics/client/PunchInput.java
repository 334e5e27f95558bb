package dev.samp.sampphysics.client;

import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.riders.PunchStats;
import dev.samp.sampphysics.riders.Punches;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

import org.joml.Vector3d;

/// Turns a left click on a block into a punch sent to the server, unless the held item is cooling
/// down, the player may not act on the block, a creative player would break it, or the hit is on
/// the player's own footing.
///
public final class PunchInput {
    private PunchInput() {}

    public static void blockClicked(Minecraft game) {
        // Misses and hits on entities send nothing.
        if (!(game.hitResult instanceof BlockHitResult aimed)) return;
        LocalPlayer me = game.player;
        ClientLevel level = game.level;
        BlockPos block = aimed.getBlockPos();
        ItemStack held = me.getMainHandItem();
        ItemCooldowns cooldowns = me.getCooldowns();
        // Checked before anything is sent, so a click during the cooldown costs nothing.
        if (cooldowns.isOnCooldown(held)) return;
        if (me.blockActionRestricted(level, block, game.gameMode.getPlayerMode())) return;
        // A creative player whose item can break the block breaks it instead of punching.
        if (me.isCreative() && held.canDestroyBlock(level.getBlockState(block), level, block, me)) {
            return;
        }

        Vector3d hit = Vectors.fromMinecraft(aimed.getLocation());
        if (Punches.hitsOwnFooting(level, me, hit)) return;

        ClientPlayNetworking.send(Punches.aim(level, me, block, hit, Vectors.fromMinecraft(me.getLookAngle())));
        int wait = PunchStats.waitTicks(me);
        // The cooldown starts only after the punch is sent, and only for a positive wait.
        if (wait > 0) cooldowns.addCooldown(held, wait);
    }
}
