// Stand-in for the game: only what this mod calls.
package net.minecraft.sounds;

public class SoundEvent {
}
