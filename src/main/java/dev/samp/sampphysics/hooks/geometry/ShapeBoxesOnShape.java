package dev.samp.sampphysics.hooks.geometry;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.shapes.ShapeBoxIterator;
import dev.samp.sampphysics.geometry.shapes.ShapeBoxesExtra;

import it.unimi.dsi.fastutil.doubles.DoubleList;
import it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Iterator;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Lets each voxel shape hand out its merged boxes through a reusable iterator.
 */
@Mixin(VoxelShape.class)
public abstract class ShapeBoxesOnShape implements ShapeBoxesExtra {

    /** The shape being turned into boxes. */
    @Shadow @Final
    protected DiscreteVoxelShape shape;

    /** One iterator per thread, so threads reading at once do not share one scan. */
    @Unique
    private final Long2ObjectMap<ShapeBoxIterator> sampphysics$iteratorPerThread = new Long2ObjectArrayMap<>();

    /**
     * The shape's coordinates along an axis.
     *
     * @param axis the axis.
     * @return the coordinates along that axis.
     */
    @Shadow
    public abstract DoubleList getCoords(Direction.Axis axis);

    /** {@inheritDoc} */
    @Override
    public Iterator<Bounds> sampphysics$mergedBoxes() {
        // Long2ObjectArrayMap is not thread-safe, so the lookup and the insert are done under the
        // shape's own monitor.
        synchronized (this) {
            // Entries are keyed by thread id and never removed, so the map keeps one iterator for
            // every thread that has ever asked. Lookups scan the array.
            final long thread = Thread.currentThread().threadId();
            ShapeBoxIterator boxes = this.sampphysics$iteratorPerThread.get(thread);
            if (boxes == null) {
                // The coordinates are copied once, when this thread's iterator is first made, and
                // are reused for every later call.
                boxes = new ShapeBoxIterator(this.shape,
                        this.sampphysics$faceQuad(Direction.Axis.X),
                        this.sampphysics$faceQuad(Direction.Axis.Y),
                        this.sampphysics$faceQuad(Direction.Axis.Z));
                this.sampphysics$iteratorPerThread.put(thread, boxes);
            }
            // Each thread always gets the same iterator back. Starting over resets it, so a second
            // call on a thread restarts any scan that thread still holds.
            boxes.startOver();
            return boxes;
        }
    }

    /**
     * Copies the shape's coordinates along an axis into an array.
     *
     * @param axis the axis.
     * @return the coordinates along that axis.
     */
    @Unique
    private double[] sampphysics$faceQuad(final Direction.Axis axis) {
        // The list is copied into an array, so the iterator does not read through the DoubleList.
        return this.getCoords(axis).toDoubleArray();
    }
}
