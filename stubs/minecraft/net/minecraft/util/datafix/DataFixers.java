// Stand-in for the game: only what this mod calls.
package net.minecraft.util.datafix;

public final class DataFixers {
    private DataFixers() {
    }

    // Plain: there is no fixer behind the stand-in.
    public static Object getDataFixer() {
        return null;
    }
}
