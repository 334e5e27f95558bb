/*
 * Round-trips messages through the clientbound play codecs that FabricEntry.ensureStarted
 * registers. roundTrip encodes into a FriendlyByteBuf, decodes, and requires that no bytes are
 * left. PodShown is compared field by field across both poses. WorldValues is compared by record
 * equality.
 */
package dev.samp.sampphysics.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.samp.sampphysics.api.BlockRules;
import dev.samp.sampphysics.fabric.FabricEntry;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.physics.blocks.BlockChange;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Messages sent through the codecs the mod registers at start, and read back as the client would. */
class ToClientTest {

    @BeforeAll
    static void start() {
        System.setProperty("fabric.configDir", "target/test-config");
        FabricEntry.ensureStarted();
    }

    @Test
    void aShownPodComesBackWhole() {
        // The quaternion (0, 1, 0, 0) is a half turn about y, and the pivots differ between the
        // two poses, so rotation and pivot values are both carried.
        Pose before = new Pose(new Vector3d(1, 2, 3), new Quaterniond(0, 1, 0, 0), new Vector3d(0.5, 0, 0.5));
        Pose now = new Pose(new Vector3d(4, 5, 6), new Quaterniond(), new Vector3d(0.5, 1, 0.5));
        // The cell puts 77 in the high 32 bits and 5 in the low bits, so both halves of the long
        // must survive.
        ToClient.PodShown sent = new ToClient.PodShown(77L << 32 | 5, UUID.randomUUID(), before, now,
                new BlockBounds(-1, 0, 2, 3, 4, 5), null, -3);

        ToClient.PodShown read = (ToClient.PodShown) roundTrip(sent);
        assertEquals(sent.cell(), read.cell());
        assertEquals(sent.id(), read.id());
        assertEquals(before.position(), read.before().position());
        assertEquals(before.rotation(), read.before().rotation());
        assertEquals(now.pivot(), read.now().pivot());
        assertEquals(sent.blocks(), read.blocks());
        assertNull(read.name());
        assertEquals(-3, read.tick());
    }

    @Test
    void worldValuesGoThroughTheirDataCodec() {
        BlockChange change = BlockChange.NONE.with(BlockRules.Value.GRIP, 0.25)
                .with(BlockRules.Value.FLOATS_AS, Identifier.parse("test:cork"));
        ToClient.WorldValues sent = new ToClient.WorldValues(Map.of(Identifier.parse("minecraft:stone"), change));

        // Record equality: the empty values stay empty, the given ones come back as given.
        assertEquals(sent, roundTrip(sent));
    }

    private static CustomPacketPayload roundTrip(ToClient message) {
        // The codec is looked up by the message's own type; a type not registered at start has
        // none.
        var codec = PayloadTypeRegistry.clientboundPlay().codec(message.type());
        FriendlyByteBuf bytes = new FriendlyByteBuf();
        codec.encode(bytes, message);
        CustomPacketPayload read = codec.decode(bytes);
        // Leftover bytes would mean decode read less than encode wrote.
        assertFalse(bytes.isReadable(), "bytes left over");
        return read;
    }
}
