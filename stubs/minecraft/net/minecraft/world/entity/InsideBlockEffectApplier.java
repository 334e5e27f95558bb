// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {
    class StepBasedCollector implements InsideBlockEffectApplier {
        public void advanceStep(int step) {}
    }
}
