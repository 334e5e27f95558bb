// Stand-in for the game: only what this mod calls.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;

public class ByteBufCodecs {
    protected ByteBufCodecs() {
    }

    /** The value as a tag made by the codec. */
    public static <T> StreamCodec<FriendlyByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of(
                (buffer, value) -> buffer.writeNbt(codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow()),
                buffer -> codec.parse(NbtOps.INSTANCE, buffer.readNbt()).getOrThrow());
    }
}
