/*
 * Lets a level hand out its LevelState; LevelState.of gets it by casting the level to this
 * interface.
 */
package dev.samp.sampphysics.world;

public interface LevelStateHolder {
    LevelState sampphysics$state();
}
