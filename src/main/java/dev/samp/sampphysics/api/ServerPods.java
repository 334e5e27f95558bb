package dev.samp.sampphysics.api;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The pods of a server level, with creation, removal, the solver and the storage.
 */
public interface ServerPods extends LevelPods {

    /**
     * Narrowed from LevelPods, so server code gets ServerPod elements without casting.
     */
    @Override
    List<? extends ServerPod> all();

    /**
     * Narrowed like all(): a found pod is already a ServerPod.
     */
    @Override
    @Nullable ServerPod byId(UUID identity);

    /** Creates a new pod at the given pose. */
    ServerPod create(PodPose pose);

    /** Discards this pod. */
    void discard(ServerPod pod);

    /** The solver the pods run on. */
    Solver solver();

    /** The pod storage. */
    PodStorage storage();

    void watch(PodWatcher watcher);

    /** Sets whether the pod is kept loaded. */
    boolean keepLoaded(ServerPod pod, boolean always);

    /** Every pod that is kept loaded. */
    Collection<? extends ServerPod> keptLoaded();

    /** Whether the pod is kept loaded on save. */
    boolean keptLoadedOnSave(ServerPod pod);
}
