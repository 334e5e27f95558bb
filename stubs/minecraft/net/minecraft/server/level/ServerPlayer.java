// Stand-in for the game: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();

    private final int permissionLevel;

    /** A player in the level (its server is the level's); permission level 4 is an operator. */
    public ServerPlayer(ServerLevel level, NameAndId nameAndId, int permissionLevel) {
        super(level);
        this.permissionLevel = permissionLevel;
        if (nameAndId != null) uuid = nameAndId.id();
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, permissionLevel);
    }

    /**
     * Always null here, so no player has a respawn point.
     */
    public RespawnConfig getRespawnConfig() { return null; }

    /**
     * Drops nothing and returns null here; the game spawns the item entity.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) { return null; }

    public record RespawnConfig(RespawnData respawnData) {}

    public record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw) {}
}
