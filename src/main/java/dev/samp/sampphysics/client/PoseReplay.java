package dev.samp.sampphysics.client;

import dev.samp.sampphysics.geometry.Pose;

import net.minecraft.util.Mth;

/// Replays the poses the server reported for a drawn pod, blending between them by tick.
///
public final class PoseReplay {
    /// How many ticks back from the replayed tick reports are kept.
    private static final int TICKS_KEPT = 6;

    private final ReportBuffer reports = new ReportBuffer();
    private final Pose shown = new Pose();
    /// Whether the server said it will send no more reports.
    private boolean stopped;

    public PoseReplay(Pose start) {
        shown.set(start);
    }

    /// Takes the parent's reports from before this piece's oldest one, each placed where the piece
    /// sat in the parent at that time.
    public void adopt(PoseReplay parent, Pose inParent) {
        // A piece with no reports of its own adopts nothing.
        if (reports.isEmpty()) return;
        int oldest = reports.tick(0);
        ReportBuffer theirs = parent.reports;
        // Only parent reports strictly older than the piece's first are copied; they land at the
        // back, so sortByTick restores oldest-first order.
        for (int i = 0; i < theirs.size(); i++) if (theirs.tick(i) < oldest) {
            // Each copied report needs its own Pose, because the buffer keeps the reference it is
            // given.
            Pose then = new Pose(inParent);
            then.rotation().set(theirs.pose(i).rotation());
            theirs.pose(i).toWorld(then.position());
            reports.append(theirs.tick(i), then);
        }
        reports.sortByTick();
    }

    /// Drops the reports too old to keep and moves the shown pose to `tick`.
    public void advance(double tick) {
        // At tick 20.7 this drops everything before tick 14, keeping 14 onward.
        reports.dropFrontBefore((int) (tick - TICKS_KEPT));
        if (!reports.isEmpty()) poseAt(tick, shown);
    }

    /// The pose at `tick`: a report from that tick, a blend of the reports around it, or a run on
    /// past the last one.
    public void poseAt(double tick, Pose out) {
        int last = -1;
        int i = 0;
        while (i < reports.size()) {
            int reportTick = reports.tick(i);
            if (reportTick == tick) {
                out.set(reports.pose(i));
                return;
            }
            if (reportTick < tick) {
                last = i;
                i++;
                continue;
            }
            // Before the first report the first pose is held. Between reports at 10 and 12, tick
            // 11.5 blends 0.75 of the way.
            if (last < 0) out.set(reports.pose(i));
            else reports.pose(last).lerp(reports.pose(i), (tick - reports.tick(last)) / (reportTick - reports.tick(last)), out);
            return;
        }
        if (last < 0) return; // No reports: `out` stays as it is.
        runOn(last, tick, out);
    }

    /// Appends a report, unless the last one is already for this tick.
    public void report(int tick, Pose pose) {
        // Only the first report for a tick is kept. Any report clears stopped.
        if (reports.isEmpty() || reports.lastTick() != tick) reports.append(tick, pose);
        stopped = false;
    }

    public void seed(Pose pivotFrom, Pose placeFrom) {
        // The pivot comes from one pose and the position from the other; the rotation is left
        // alone.
        shown.pivot().set(pivotFrom.pivot());
        shown.position().set(placeFrom.position());
    }

    public Pose shown() {
        return shown;
    }

    /// The server will send no further report.
    public void stop() {
        stopped = true;
    }

    /// Carries on past the last report at the pace between the last two, by at most one tick; holds
    /// the last pose when there's only one report or the pod stopped.
    private void runOn(int last, double tick, Pose out) {
        out.set(reports.pose(last));
        if (last == 0 || stopped) return;
        int gap = reports.tick(last) - reports.tick(last - 1);
        // With reports at 10 and 12, tick 13.5 is capped at one tick past, giving 1/2 and a factor
        // of 1.5: half of the last step.
        double ahead = Mth.clamp(tick - reports.tick(last), 0, 1) / gap;
        out.set(reports.pose(last - 1)).lerp(reports.pose(last), 1 + ahead);
    }
}
