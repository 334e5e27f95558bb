package dev.samp.sampphysics.physics.floating;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * One floating kind as read from its file: the blocks and slabs it covers with their shares, how
 * they rise, whether that fades with height, and how the air holds them.
 */
public record FloatingFile(Map<String, Double> blocks, Map<String, Double> slabs, Rise rise, boolean fadesWithHeight,
        AirHold air) {

    /**
     * Every field is optional; a file missing any of them has no blocks, no rise, no fading and no
     * air hold there.
     */
    public static final Codec<FloatingFile> CODEC = RecordCodecBuilder.create(file -> file
            .group(Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("blocks", Map.of())
                            .forGetter(FloatingFile::blocks),
                    Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("slabs", Map.of())
                            .forGetter(FloatingFile::slabs),
                    Rise.CODEC.optionalFieldOf("rise", Rise.NONE).forGetter(FloatingFile::rise),
                    Codec.BOOL.optionalFieldOf("fades_with_height", false)
                            .forGetter(FloatingFile::fadesWithHeight),
                    AirHold.CODEC.optionalFieldOf("air", AirHold.NONE).forGetter(FloatingFile::air))
            .apply(file, FloatingFile::new));

    /**
     * How the air holds blocks of this kind: one resistance while moving, and another weighted in
     * below the calm speed. The hold can follow the strength of the pull.
     */
    public record AirHold(boolean followsPull, double calmBelow, Resist calm, Resist moving) {
        /**
         * A calmBelow of 0 keeps the calm part off, whatever calm holds.
         */
        static final AirHold NONE = new AirHold(false, 0.0, Resist.NONE, Resist.NONE);

        static final Codec<AirHold> CODEC = RecordCodecBuilder.create(air -> air.group(
                Codec.BOOL.optionalFieldOf("follows_pull", false).forGetter(AirHold::followsPull),
                Codec.DOUBLE.optionalFieldOf("calm_below", 0.0).forGetter(AirHold::calmBelow),
                Resist.CODEC.optionalFieldOf("calm", Resist.NONE).forGetter(AirHold::calm),
                Resist.CODEC.optionalFieldOf("moving", Resist.NONE).forGetter(AirHold::moving))
                .apply(air, AirHold::new));
    }

    /** A resistance to moving through the air, along the pull and across it. */
    public record Resist(double alongPull, double acrossPull) {
        static final Resist NONE = new Resist(0.0, 0.0);

        static final Codec<Resist> CODEC = RecordCodecBuilder.create(resist -> resist
                .group(Codec.DOUBLE.optionalFieldOf("along_pull", 0.0).forGetter(Resist::alongPull),
                        Codec.DOUBLE.optionalFieldOf("across_pull", 0.0).forGetter(Resist::acrossPull))
                .apply(resist, Resist::new));

        /**
         * Exact zero only. Both zero makes CloudAir skip this resistance.
         */
        boolean isNone() {
            return alongPull == 0.0 && acrossPull == 0.0;
        }
    }

    /**
     * How much the blocks rise against the pull, per block, and whether they rise only as far as
     * balances the pod's weight.
     */
    public record Rise(double perBlock, boolean onlyToBalance) {
        /**
         * No rise at all, and never balancing.
         */
        static final Rise NONE = new Rise(0.0, false);

        static final Codec<Rise> CODEC = RecordCodecBuilder.create(rise -> rise.group(
                Codec.DOUBLE.optionalFieldOf("per_block", 0.0).forGetter(Rise::perBlock),
                Codec.BOOL.optionalFieldOf("only_to_balance", false).forGetter(Rise::onlyToBalance))
                .apply(rise, Rise::new));
    }

    /** A floating file with the id it was read under. */
    public record Named(Identifier id, FloatingFile file) {}
}
