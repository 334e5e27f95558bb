// Stand-in for the game: only what this mod calls.
package net.minecraft.client;

public class OptionInstance<T> {
    /**
     * Always null here; the game gives the option's current value.
     */
    public T get() {
        return null;
    }
}
