package dev.samp.sampphysics.client;

import dev.samp.sampphysics.pod.LivePod;

import org.joml.Vector3dc;

/// Hooks for toasting pod failures.
///
public interface ServerToastExtra {
    /// A pod at `where` failed to load.
    void sampphysics$toastLoadFailure(Vector3dc where);

    /// A pod at `where` failed to save.
    void sampphysics$toastSaveFailure(Vector3dc where);

    /// This pod's physics failed.
    void sampphysics$toastPhysicsFailure(LivePod pod);
}
