// Stand-in for the game: only what this mod calls.
package net.minecraft.server.level;

public class ServerEntity {
}
