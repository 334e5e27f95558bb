// Stand-in for the game: only what this mod calls.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    BooleanOp AND = (a, b) -> a && b;

    boolean apply(boolean first, boolean second);
}
