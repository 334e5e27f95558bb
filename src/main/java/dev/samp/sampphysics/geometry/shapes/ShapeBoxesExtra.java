/*
 * Adds one method that returns an iterator over Bounds for a shape's boxes.
 */
package dev.samp.sampphysics.geometry.shapes;

import dev.samp.sampphysics.geometry.Bounds;

import java.util.Iterator;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public interface ShapeBoxesExtra {
    Iterator<Bounds> sampphysics$mergedBoxes();
}
