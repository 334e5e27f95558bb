// Stand-in for the game: only what this mod calls.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>();

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
