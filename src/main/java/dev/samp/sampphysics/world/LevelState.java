package dev.samp.sampphysics.world;

import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.ScratchVectors;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.Pod;

import java.util.function.Function;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The state kept for each level
 */
public final class LevelState {
    /**
     * Scratch vectors shared by this level's geometry
     */
    private final ScratchVectors scratch = new ScratchVectors();

    /**
     * True while blocks are placed quietly in this level
     */
    private boolean quietPlacing;

    /**
     * Which pose each query uses for a pod
     * <p>
     * Without a view a query uses every pod's pose as it is
     */
    @Nullable
    private Function<Pod, Pose> view;

    /**
     * The level must implement LevelStateHolder, or this cast throws.
     */
    public static LevelState of(final Level level) {
        return ((LevelStateHolder) level).sampphysics$state();
    }

    public boolean placesQuietly() {
        return this.quietPlacing;
    }

    /**
     * The pose of a pod as it is to this level, the draw view where there is one
     */
    public Pose poseOf(final Pod pod) {
        // With a view set, the drawn pose is used, for example while rendering a frame.
        return this.view == null ? pod.pose() : this.view.apply(pod);
    }

    /**
     * Puts back a view returned by {@link #showDrawn}, so views can nest
     */
    public void restoreView(@Nullable final Function<Pod, Pose> before) {
        this.view = before;
    }

    public ScratchVectors scratch() {
        return this.scratch;
    }

    public void setQuietPlacing(final boolean quiet) {
        this.quietPlacing = quiet;
    }

    /**
     * Makes queries use each pod's drawn pose until the view is restored
     *
     * @param partialTick place in the frame
     * @return what the view was, to put back again
     */
    @Nullable
    public Function<Pod, Pose> showDrawn(final float partialTick) {
        final Function<Pod, Pose> before = this.view;
        // Every pod queried while this view is set must be a DrawnPod, or the cast fails when the
        // pose is asked for. The partialTick is kept from this call.
        this.view = pod -> ((DrawnPod) pod).drawnPose(partialTick);
        // Callers hand this back to restoreView, so nested views unwind in order.
        return before;
    }
}
