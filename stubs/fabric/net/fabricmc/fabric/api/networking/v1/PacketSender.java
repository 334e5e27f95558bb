// Stand-in for Fabric API: only named by ClientPlayConnectionEvents.Join.
package net.fabricmc.fabric.api.networking.v1;

/**
 * No methods here; Fabric API's PacketSender can also build and send packets and disconnect.
 */
public interface PacketSender {
}
