// Stand-in for the game: only what this mod calls.
package com.mojang.blaze3d.audio;

public class Channel {
}
