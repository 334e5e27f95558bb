package dev.samp.sampphysics.client;

import java.util.function.DoubleSupplier;

import net.minecraft.util.Mth;

/// The server tick this client replays pods at: a playhead that follows the newest reported tick
/// at the pace the reports arrive, shown a delay behind it.
///
public final class ServerClock {
    private final DoubleSupplier delay;

    private State state = State.WAITING;
    private int newest = -1;
    private float gapMs;

    /// Where it is in the report stream, in server ticks.
    private double playhead;

    /// How far the playhead moves each client tick, drawn toward the pace of the reports.
    private double pace;

    private double shownNow, shownBefore;

    public ServerClock(DoubleSupplier delay) {
        this.delay = delay;
    }

    /// A report for `tick` arrived, `sinceLastMs` after the one before. Older ticks are ignored; the
    /// playhead jumps to it when nothing was heard yet or when the server starts again after a stop.
    public void heard(int sinceLastMs, int tick, boolean stopped) {
        // An equal tick is still taken, so a repeat can update the stopped flag and the gap.
        if (tick < newest) return;
        // && binds tighter than ||: either nothing was heard yet, or the server was stopped and
        // now runs.
        if (state == State.WAITING || state == State.STOPPED && !stopped) {
            playhead = tick;
            pace = 1;
        }
        state = stopped ? State.STOPPED : State.RUNNING;
        newest = tick;
        gapMs = sinceLastMs;
    }

    /// The tick being shown: the playhead, less the delay.
    public double replayTick() {
        return playhead - delay.getAsDouble();
    }

    /// Whether the server is running, rather than stopped or not heard from yet.
    public boolean running() {
        return state == State.RUNNING;
    }

    /// The tick shown as of the client tick before the last.
    public double shownBefore() {
        return shownBefore;
    }

    /// The tick shown as of the last client tick.
    public double shownNow() {
        return shownNow;
    }

    public void tick(float serverTickRate) {
        // Before the first report nothing moves and both shown ticks stay 0.
        if (state == State.WAITING) return;
        float wantedGapMs = 1000 / serverTickRate;
        // Pace eases 5% per client tick toward wanted over actual gap. At 20 ticks/s, 50 ms is
        // wanted; reports 100 ms apart aim for 0.5. max(1, gapMs) keeps a zero gap from dividing.
        if (state == State.RUNNING) pace = Mth.lerp(0.05, pace, wantedGapMs / Math.max(1, gapMs));
        // The playhead stays no more than the delay behind the newest tick and at most 1.5 ticks
        // ahead of it.
        playhead = Mth.clamp(playhead + pace, newest - delay.getAsDouble(), newest + 1.5);
        // The two most recent shown ticks are kept; the older one shifts back before the new one
        // is written.
        shownBefore = shownNow;
        shownNow = replayTick();
    }

    private enum State {WAITING, RUNNING, STOPPED}
}
