/*
 * Steps every live pod's body and the shared physics scene through one server tick, split into
 * equal substeps. Each substep runs in fixed phases over all pods: clear pushes, follow the target
 * weight, step bodies, run the before-step extensions, send pushes, solve the scene, drop removed
 * pods, pull poses, then run the after-step extensions. During run(), a thread-local exposes the
 * physics being stepped, and solving() is true only while the scene's own step runs. Any exception
 * is turned into a crash report that names the dimension.
 */
package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.fabric.PodExtensions;
import dev.samp.sampphysics.physics.Scene;
import dev.samp.sampphysics.pod.LivePod;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;

import org.jetbrains.annotations.Nullable;

/**
 * Runs one physics tick as a fixed number of substeps.
 */
final class StepLoop {
    // the physics whose step is running on this thread
    private static final ThreadLocal<PodPhysics> STEPPING = new ThreadLocal<>();

    private final PodPhysics physics;
    private final int steps;
    /**
     * Current substep; it is left at steps once a run finishes.
     */
    private int index;
    // whether the scene's solve of this substep is running
    private boolean solving;

    StepLoop(final PodPhysics physics, final int steps) {
        this.physics = physics;
        this.steps = steps;
    }

    /**
     * With steps = 4, index 0 gives 0.25 and index 3 gives 1.0, so the last substep ends at the
     * full tick.
     */
    double fraction() {
        return (double)(this.index + 1) / this.steps;
    }

    void run(final ServerPodGrid grid) {
        // Set before the try so the finally always clears it; stepping() returns it only for code
        // running on this thread during run().
        STEPPING.set(this.physics);
        try {
            final Scene scene = this.physics.scene();

            scene.startTick();

            this.index = 0;
            // substeps share one 0.05 s tick
            final double substepTime = PodPhysics.TICK_SECONDS / this.steps;
            while (this.index < this.steps) {
                this.substep(grid, substepTime);
                this.index++;
            }

            scene.finishTick();
            this.index = this.steps;
        } catch (final Exception exception) {
            final CrashReport report = CrashReport.forThrowable(exception, "SampPhysics ticking physics");
            final CrashReportCategory category = report.addCategory("Where the physics were");
            category.setDetail("Dimension", this.physics.getLevel().dimension());
            throw new ReportedException(report);
        } finally {
            STEPPING.remove();
        }
    }

    boolean solving() {
        return this.solving;
    }

    @Nullable
    static PodPhysics stepping() {
        return STEPPING.get();
    }

    private void substep(final ServerPodGrid grid, final double dt) {
        // how far through the tick this substep ends
        final float fraction = (float)this.fraction();

        // each body follows its target for this substep
        for (final LivePod pod : grid.allPods()) {
            // Each phase finishes for every pod before the next phase starts, so no body steps
            // while another still holds the previous substep's pushes.
            if (!pod.isRemoved()) {
                pod.body().clearPushes();
            }
        }
        for (final LivePod pod : grid.allPods()) {
            if (!pod.isRemoved()) {
                pod.body().followWeight(fraction);
            }
        }

        for (final LivePod pod : grid.allPods()) {
            if (!pod.isRemoved()) {
                pod.body().step(pod.motion(), dt);
            }
        }

        // Extensions see bodies already stepped but before pushes are sent and the scene solves.
        PodExtensions.stepping(this.physics, dt, PodExtensions.BEFORE_STEP);

        for (final LivePod pod : grid.allPods()) {
            if (!pod.isRemoved()) {
                pod.body().sendPushes(pod.motion());
            }
        }

        // Reset in finally so a throwing solve does not leave solving() stuck true.
        this.solving = true;
        try {
            this.physics.scene().step(dt);
        } finally {
            this.solving = false;
        }

        // drop pods removed during the step before their poses are pulled
        grid.dropRemovedPods();

        for (final LivePod pod : grid.allPods()) {
            if (!pod.isRemoved()) {
                // Poses are read back only after the solve and only for pods still present.
                this.physics.pullPose(pod);
            }
        }

        PodExtensions.stepping(this.physics, dt, PodExtensions.AFTER_STEP);
    }
}
