/*
 * Diverts chunk packet data on the client into ClientZoneChunks before the vanilla chunk cache
 * handles it. ClientZoneChunks.replace gets the level, the chunk coordinates and a callback that
 * loads the packet data into a chunk. A non-null result becomes the method's return value.
 */
package dev.samp.sampphysics.hooks.zone;

import dev.samp.sampphysics.zone.ClientZoneChunks;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets zone chunks take their data from chunk packets instead of the vanilla cache.
 */
@Mixin( ClientChunkCache.class )
public abstract class ClientChunkReplace
{
	/**
	 * Shadowed cache level, passed with the coordinates so ClientZoneChunks can pick the chunk.
	 */
	@Shadow
	@Final
	private ClientLevel level;


	@Inject(
		method = "replaceWithPacketData",
		at = @At( "HEAD" ),
		cancellable = true
	)
	private void sampphysics$zoneChunkFromPacket (
		int x, int z,
		FriendlyByteBuf buffer,
		Map<Heightmap.Types, long[]> heightmaps,
		Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities,
		CallbackInfoReturnable<LevelChunk> cir )
	{
		// The lambda applies this packet's buffer, heightmaps and block entities to whatever chunk
		// replace hands it.
		LevelChunk chunk = ClientZoneChunks.replace( this.level, x, z,
			loaded -> loaded.replaceWithPacketData( buffer, heightmaps, blockEntities ) );

		// Null leaves the vanilla method to run unchanged.
		if (chunk != null)
		{
			// Setting a return value on this cancellable callback cancels the vanilla body.
			cir.setReturnValue( chunk );
		}
	}
}
