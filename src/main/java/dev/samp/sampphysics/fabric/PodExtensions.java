/*
 * Holds the pod event listener lists and the methods that fire each event across them. The lists
 * are CopyOnWriteArrayList, so each loop walks a snapshot and a listener may be added while an
 * event is being fired. Listeners run in the order they were added, and an exception from one of
 * them stops the listeners after it.
 */
package dev.samp.sampphysics.fabric;

import dev.samp.sampphysics.api.BlockMove;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.PodEvents;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.Solver;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The extension events for pods: listener lists that the engine's callers
 * fire directly.
 */
public final class PodExtensions {

    /**
     * The lists are public and mutable, so listeners are added to them directly.
     */
    public static final List<PodEvents.BlockMoves> BLOCK_MOVES = new CopyOnWriteArrayList<>();
    public static final List<PodEvents.LoadGroup> LOAD_GROUPS = new CopyOnWriteArrayList<>();
    public static final List<PodEvents.CollisionFilter> COLLISION_FILTERS = new CopyOnWriteArrayList<>();
    public static final List<PodEvents.Shown> SHOWN = new CopyOnWriteArrayList<>();
    /**
     * Both step lists hold the same listener type; the caller decides which one stepping walks.
     */
    public static final List<PodEvents.Step> BEFORE_STEP = new CopyOnWriteArrayList<>();
    public static final List<PodEvents.Step> AFTER_STEP = new CopyOnWriteArrayList<>();

    private PodExtensions() {}

    public static void beforeAssemble(ServerLevel level, Iterable<BlockPos> cells) {
        for (PodEvents.BlockMoves listener : BLOCK_MOVES) {
            listener.beforeAssemble(level, cells);
        }
    }

    public static void blocksMoved(ServerLevel level, BlockMove move, Iterable<BlockPos> cells) {
        for (PodEvents.BlockMoves listener : BLOCK_MOVES) {
            listener.moved(level, move, cells);
        }
    }

    public static void blocksMoving(ServerLevel level, BlockMove move, Iterable<BlockPos> cells) {
        for (PodEvents.BlockMoves listener : BLOCK_MOVES) {
            listener.moving(level, move, cells);
        }
    }

    @SuppressWarnings("unchecked")
    public static void extendLoadGroup(Collection<? extends ServerPod> group) {
        for (PodEvents.LoadGroup listener : LOAD_GROUPS) {
            listener.extend((Collection) group);
        }
    }

    /**
     * Returns true at the first filter that ignores the collision, and later filters are not
     * asked. With no filters it returns false, so the collision stands.
     */
    public static boolean ignoresCollision(Entity entity, Pod pod) {
        for (PodEvents.CollisionFilter filter : COLLISION_FILTERS) {
            if (filter.ignores(entity, pod)) {
                return true;
            }
        }
        return false;
    }

    public static void shown(ServerPlayer player, ServerPod pod) {
        for (PodEvents.Shown listener : SHOWN) {
            listener.shown(player, pod);
        }
    }

    /**
     * The listener list is a parameter so that one loop can serve both BEFORE_STEP and AFTER_STEP;
     * an empty list does nothing.
     */
    public static void stepping(Solver physics, double step, List<PodEvents.Step> listeners) {
        for (PodEvents.Step listener : listeners) {
            listener.step(physics, step);
        }
    }
}
