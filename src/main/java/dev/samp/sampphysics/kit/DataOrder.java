package dev.samp.sampphysics.kit;

import java.util.Comparator;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * The order data files load in, in one spot.
 */
public final class DataOrder {
    /** SampPhysics' own files first, then the rest by namespace, then by path inside the namespace. */
    public static final Comparator<Identifier> ENGINE_FIRST = Comparator
            .comparing((Identifier file) -> !file.getNamespace().equals("sampphysics"))
            .thenComparing((Function<Identifier, String>) Identifier::getNamespace)
            .thenComparing((Function<Identifier, String>) Identifier::getPath);

    /**
     * This class only holds the shared order and is never instantiated.
     */
    private DataOrder() {}
}
