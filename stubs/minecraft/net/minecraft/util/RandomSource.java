// Stand-in for the game: only what this mod calls.
package net.minecraft.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Every instance shares one thread-local generator here and cannot be seeded, unlike the game's
 * sources.
 */
public interface RandomSource {
    default float nextFloat() {
        return ThreadLocalRandom.current().nextFloat();
    }

    default int nextInt(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }
}
