// Stand-in for the game: only what this mod calls.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
}
