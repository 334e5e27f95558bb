package dev.samp.sampphysics.commands;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Lets a command source tell which pod the player aims at. */
public interface AimedPod {

    /** The pod the player is aiming at, or null when not pointing at one. */
    @Nullable
    UUID sampphysics$aimedPod();
}
