// Stand-in for the game: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Relative;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    public Set<Relative> relatives() {
        // Always empty here, unlike the game.
        return Set.of();
    }
}
