// Stand-in for the game: only what this mod calls.
package net.minecraft;

public class SharedConstants {
    /**
     * A fixed version here, whereas the game reports the version of the build that is running.
     */
    private static final WorldVersion CURRENT = new WorldVersion("stand-in", new WorldVersion.DataVersion(0));

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
