package dev.samp.sampphysics.kit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.Function;

/**
 * Small checks to put on a Codec.
 */
public final class CodecChecks {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private CodecChecks() {}

    /** A check that the number handed in is more than 0 (or 0 or more, when zero is allowed). */
    public static <N extends Number> Function<N, DataResult<N>> positiveCheck(boolean zeroAllowed) {
        return value -> {
            double number = value.doubleValue();
            // With zeroAllowed only negatives fail; without it 0 fails as well. For example, 0
            // passes positiveCheck(true) and fails positiveCheck(false).
            boolean bad = zeroAllowed ? number < 0 : number <= 0;
            return bad
                    ? DataResult.error(() -> value + (zeroAllowed ? " has to be 0 or more" : " has to be more than 0"))
                    : DataResult.success(value);
        };
    }

    /** A DOUBLE codec that only accepts numbers the {@link #positiveCheck positive check} allows. */
    public static Codec<Double> positiveNumber(boolean zeroAllowed) {
        Function<Double, DataResult<Double>> check = positiveCheck(zeroAllowed);
        // The same check runs both ways, so a bad number is turned away when decoding and when
        // encoding.
        return Codec.DOUBLE.flatXmap(check, check);
    }
}
