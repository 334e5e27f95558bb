package dev.samp.sampphysics.client;

import dev.samp.sampphysics.geometry.Pose;

import it.unimi.dsi.fastutil.Arrays;

/// Tick-stamped poses a drawn pod was told, oldest at the front: a ring over two parallel arrays
/// whose length is a power of two, growing by doubling.
///
final class ReportBuffer {
    private int[] ticks = new int[8];
    private Pose[] poses = new Pose[8];
    private int head, size;

    void append(int tick, Pose pose) {
        // When full, the ring is unrolled into arrays twice as long, so the length stays a power
        // of two: 8, 16, 32.
        if (size == ticks.length) flatten(ticks.length * 2);
        int slot = slot(size);
        ticks[slot] = tick;
        poses[slot] = pose;
        size++;
    }

    void dropFrontBefore(int tick) {
        while (size > 0 && ticks[head] < tick) {
            poses[head] = null; // Let go of the dropped pose.
            head = slot(1);
            size--;
        }
    }

    boolean isEmpty() {
        return size == 0;
    }

    int lastTick() {
        // Meaningful only while the buffer holds at least one report.
        return ticks[slot(size - 1)];
    }

    Pose pose(int index) {
        return poses[slot(index)];
    }

    int size() {
        return size;
    }

    /// Straighten, so that the swaps below can work with plain indices into the one arrays.
    void sortByTick() {
        // Flattening puts the front at index 0, so indices 0 to size are the live slots. The merge
        // sort is stable, so equal ticks keep their order.
        flatten(ticks.length);
        Arrays.mergeSort(0, size, (a, b) -> Integer.compare(ticks[a], ticks[b]), (a, b) -> {
            int tick = ticks[a];
            ticks[a] = ticks[b];
            ticks[b] = tick;
            Pose pose = poses[a];
            poses[a] = poses[b];
            poses[b] = pose;
        });
    }

    int tick(int index) {
        return ticks[slot(index)];
    }

    private void flatten(int capacity) {
        int[] flatTicks = new int[capacity];
        Pose[] flatPoses = new Pose[capacity];
        for (int i = 0; i < size; i++) {
            flatTicks[i] = ticks[slot(i)];
            flatPoses[i] = poses[slot(i)];
        }
        ticks = flatTicks;
        poses = flatPoses;
        // Reset only after the copy, since slot() reads the old head inside the loop.
        head = 0;
    }

    private int slot(int index) {
        // + binds tighter than &, and the mask wraps only because the length is a power of two:
        // head 6, index 3, length 8 gives slot 1.
        return head + index & ticks.length - 1;
    }
}
