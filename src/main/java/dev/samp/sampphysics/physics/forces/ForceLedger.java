package dev.samp.sampphysics.physics.forces;

import dev.samp.sampphysics.api.ForceChannel;
import dev.samp.sampphysics.physics.Motion;

import java.util.Arrays;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Forces tallied per {@link ForceChannel}: credited during a section and handed to a body's {@link Motion} as one
 * push and twist per channel afterwards.
 */
public final class ForceLedger {
    /** How far, squared, a tally must move from what was last delivered to count as changed. */
    private static final double NOTICEABLE_SQUARED = 1e-5;

    /**
     * Indexed by channel slot and grown only as far as the highest slot used, so slots never
     * credited stay null.
     */
    private Tally[] tallies = new Tally[0];

    /** Drop every accumulated force. */
    public void clear() {
        for (var tally : tallies) {
            if (tally != null) {
                tally.push.zero();
                tally.twist.zero();
            }
        }
    }

    /** Hand each channel's force to the body, mark whether it changed since the last delivery, and reset the tally. */
    public void deliver(dev.samp.sampphysics.physics.Motion to) {
        for (var tally : tallies) {
            if (tally == null) {
                continue;
            }
            // The comparison is with what was last delivered, not with zero: a force that stays
            // the same every section is marked changed only when it first appears. The limit of
            // 1e-5 squared is a move of about 0.0032 in length.
            boolean changed = tally.push.distanceSquared(tally.sentPush) > NOTICEABLE_SQUARED
                || tally.twist.distanceSquared(tally.sentTwist) > NOTICEABLE_SQUARED;
            to.push(tally.push, tally.twist, changed);
            // The sent copies must be taken before the tally is zeroed, or the next comparison
            // would be against zero.
            tally.sentPush.set(tally.push);
            tally.sentTwist.set(tally.twist);
            tally.push.zero();
            tally.twist.zero();
        }
    }

    /** Credit a pure force (no lever arm) to a channel. */
    public void push(ForceChannel channel, Vector3dc push) {
        tallyOf(channel).push.add(push);
    }

    /** Credit a force applied at {@code point} about {@code centre}, tallying both the force and its torque. */
    public void pushAt(ForceChannel channel, Vector3dc point, Vector3dc push, Vector3dc centre) {
        var tally = tallyOf(channel);
        tally.push.add(push);
        // The torque is (point - centre) x push, built in a new vector so neither argument is
        // changed. For example, a point 1 along x from the centre with push (0, 1, 0) adds twist
        // (0, 0, 1).
        tally.twist.add(point.sub(centre, new Vector3d()).cross(push));
    }

    /** Credit a twist to a channel. */
    public void twist(ForceChannel channel, Vector3dc twist) {
        tallyOf(channel).twist.add(twist);
    }

    private Tally tallyOf(ForceChannel channel) {
        int slot = channel.slot();
        // The array grows to exactly slot + 1.
        if (slot >= tallies.length) {
            tallies = Arrays.copyOf(tallies, slot + 1);
        }
        var tally = tallies[slot];
        if (tally == null) {
            tally = new Tally();
            tallies[slot] = tally;
        }
        return tally;
    }

    /** One channel's running push and twist; the {@code sent} copies are what the next deliver compares against. */
    private static final class Tally {
        final Vector3d push = new Vector3d();
        final Vector3d twist = new Vector3d();
        final Vector3d sentPush = new Vector3d();
        final Vector3d sentTwist = new Vector3d();
    }
}
