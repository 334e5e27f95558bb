// Stand-in for the game: only what this mod calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
}
