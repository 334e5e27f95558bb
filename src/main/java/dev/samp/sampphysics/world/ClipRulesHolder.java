/*
 * Lets a clip context carry its ClipRules; ClipRules.of and ClipRules.set cast the context to this
 * interface to read and write them.
 */
package dev.samp.sampphysics.world;

public interface ClipRulesHolder {
    ClipRules sampphysics$rules();

    void sampphysics$setRules(ClipRules rules);
}
