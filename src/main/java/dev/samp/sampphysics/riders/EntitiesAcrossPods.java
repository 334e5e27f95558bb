package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Where;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * An entity getter whose area lookups also cover the same area as seen from
 * the world and from every pod that overlaps it.
 */
public class EntitiesAcrossPods<T extends EntityAccess> implements LevelEntityGetter<T> {
    /**
     * Compared against AABB.getSize(), the mean of the three edge lengths. A box 300000 long and
     * flat in the other two axes averages 100000 and passes.
     */
    private static final int LARGEST_LOOKUP_SIZE = 100_000;
    private final Level level;
    private final LevelEntityGetter<T> vanillaGetter;

    public EntitiesAcrossPods(Level world, LevelEntityGetter<T> vanilla) {
        level = world;
        vanillaGetter = vanilla;
    }

    @Override
    public @Nullable T get(int id) {
        return vanillaGetter.get(id);
    }

    @Override
    public @Nullable T get(UUID uuid) {
        return vanillaGetter.get(uuid);
    }

    @Override
    public <U extends T> void get(EntityTypeTest<T, U> test, AbortableIterationConsumer<U> consumer) {
        vanillaGetter.get(test, consumer);
    }

    @Override
    public void get(AABB aabb, Consumer<T> output) {
        // Oversized lookups yield nothing and log the caller's stack.
        if (tooBig(aabb)) {
            return;
        }

        // The areas can overlap, so one entity may reach output more than once.
        for (AABB toCheck : areasCovering(aabb)) {
            vanillaGetter.get(toCheck, output);
        }
    }

    @Override
    public <U extends T> void get(EntityTypeTest<T, U> test, AABB aabb, AbortableIterationConsumer<U> consumer) {
        if (tooBig(aabb)) {
            return;
        }

        boolean[] stopped = {false}; // tracked because if any area asks to stop, we need to stop
        AbortableIterationConsumer<U> watched = entity -> {
            AbortableIterationConsumer.Continuation next = consumer.accept(entity);
            // Or-ed so a later "continue" cannot clear an earlier stop. The rest of the current
            // area is still handed to the consumer; only the remaining areas are skipped.
            stopped[0] |= next.shouldAbort();
            return next;
        };
        for (AABB toCheck : areasCovering(aabb)) {
            vanillaGetter.get(test, toCheck, watched);
            if (stopped[0]) {
                return;
            }
        }
    }

    @Override
    public Iterable<T> getAll() {
        return vanillaGetter.getAll();
    }

    /**
     * The asked box itself, plus, on a level that has pods, the box carried
     * out into the world when it lies in a pod's zone, and the world box
     * carried into the zone of every other pod it overlaps.
     */
    private List<AABB> areasCovering(AABB aabb) {
        // Sized for the common case: the box plus its world copy.
        List<AABB> areas = new ArrayList<>(2);
        areas.add(aabb);
        if (PodGrid.forLevel(level) == null) {
            return areas; // no pods here; don't spend cycles
        }

        // The box's centre alone decides its home pod, so a box straddling a zone edge follows its
        // middle.
        Pod home = Where.pod(level, aabb.getCenter()); // the pod whose zone holds the box, if any
        Bounds inWorld = new Bounds(aabb);
        if (home != null) {
            inWorld.toWorld(home.pose());
            areas.add(inWorld.aabb());
        }

        Bounds inZone = new Bounds();
        // Without a home pod, inWorld is just the asked box, and each overlapping pod gets that
        // box in its zone frame.
        for (Pod pod : Where.overlapping(level, new Bounds(inWorld))) {
            if (pod != home) {
                // inZone is reset from inWorld each round, so one pod's conversion never carries
                // into the next.
                areas.add(inZone.set(inWorld).toZone(pod.pose()).aabb());
            }
        }
        return areas;
    }

    private static boolean tooBig(AABB aabb) {
        if (aabb.getSize() <= LARGEST_LOOKUP_SIZE) {
            return false;
        }
        Engine.LOGGER.error("Refusing an entity lookup over a huge area: {}", aabb, new Throwable("asked from here"));
        return true;
    }
}
