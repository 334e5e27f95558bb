/*
 * Drives a ServerClock and a PoseReplay the way drawing does. Each report goes to the clock as a
 * heard tick and to the replay as a pose whose x equals that tick. Each step ticks the clock and
 * advances the replay to the clock's replay tick. Since x equals the tick, the shown x reads off
 * the replay's position directly.
 */
package dev.samp.sampphysics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.samp.sampphysics.geometry.Pose;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A drawn pod's replay, moved each client tick to the clock's tick as the pod grid and DrawnPod do. */
class PoseReplayTest {

    @Test
    void followsTheReportsTheDelayBehind() {
        // The supplier's 2 acts as the delay in ticks, as the assertions below show.
        ServerClock clock = new ServerClock(() -> 2);
        PoseReplay replay = new PoseReplay(at(0));
        for (int tick = 10; tick <= 14; tick++) {
            hear(clock, replay, tick, false);
            step(clock, replay);
            // Two ticks behind the playhead, holding the first report until the replay reaches it.
            assertEquals(Math.max(10, tick - 1), replay.shown().position().x, 1e-9);
        }
        // An older report does not move the clock back.
        clock.heard(50, 3, false);
        // With no more reports the playhead stops 1.5 ticks past the newest: halfway from 13 to 14.
        step(clock, replay);
        assertEquals(13.5, replay.shown().position().x, 1e-9);
    }

    @Test
    void runsOnOneTickPastTheLastReportUnlessStopped() {
        ServerClock clock = new ServerClock(() -> 0);
        PoseReplay replay = new PoseReplay(at(0));
        hear(clock, replay, 10, false);
        hear(clock, replay, 12, false);
        // Four steps run well past the last report, so the cap is what gets measured.
        for (int i = 0; i < 4; i++) step(clock, replay);
        // Capped at one tick past 12, half the last two-tick step.
        assertEquals(13, replay.shown().position().x, 1e-9);

        hear(clock, replay, 12, true);
        // After a stopped report and stop(), the clock no longer runs and the pose settles on the
        // last report.
        replay.stop();
        step(clock, replay);
        assertFalse(clock.running());
        assertEquals(12, replay.shown().position().x, 1e-9);
    }

    private static void hear(ServerClock clock, PoseReplay replay, int tick, boolean stopped) {
        clock.heard(50, tick, stopped);
        replay.report(tick, at(tick));
    }

    private static void step(ServerClock clock, PoseReplay replay) {
        clock.tick(20);
        replay.advance(clock.replayTick());
    }

    private static Pose at(double x) {
        return new Pose(new Vector3d(x, 0, 0), new Quaterniond(), new Vector3d());
    }
}
