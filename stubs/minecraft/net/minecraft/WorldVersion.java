// Stand-in for the game: only what this mod calls.
package net.minecraft;

public record WorldVersion(String name, DataVersion dataVersion) {
    public record DataVersion(int version) {
    }
}
