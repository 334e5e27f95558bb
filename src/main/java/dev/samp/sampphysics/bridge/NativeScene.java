package dev.samp.sampphysics.bridge;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.BlockBounds;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A physics-library scene, seen from Java: orders are batched into a direct buffer
 * and sent in one run call, whose report carries body rows, joint readings and ray
 * hits back. Orders for bodies or joints that already left the scene are skipped
 * and logged; failed orders end the run with an exception after the rest went
 * through.
 */
public final class NativeScene {
    /**
     * One static section is 4096 cells, so a chunk payload is 16 + 4096 * 4 = 16400 bytes.
     */
    public static final int CELLS = 16 * 16 * 16;
    /** Numbers the hit area of a report holds at most. */
    public static final int HIT_NUMBERS = 1500;

    private static final int TICK = 1;
    private static final int PUSH = 2;
    private static final int PUSH_AT = 3;
    private static final int SPEED = 4;
    private static final int WAKE = 5;
    private static final int MOVE = 6;
    private static final int ADD_POD = 7;
    private static final int REMOVE_POD = 8;
    private static final int WEIGH = 9;
    private static final int KIND = 10;
    private static final int CHUNK = 11;
    private static final int DROP_CHUNK = 12;
    private static final int BLOCK = 13;
    private static final int JOIN = 19;
    private static final int UNJOIN = 20;
    private static final int JOINT_END = 21;
    private static final int JOINT_CONTACTS = 22;
    private static final int JOINT_DRIVE = 23;
    private static final int READ_JOINT = 24;

    private static final int STEP = 1;
    private static final int ROWS = 2;
    private static final int HITS = 4;

    // byte sizes of the wire layout shared with the library
    private static final int ORDER_HEAD = 8;
    /**
     * Six ints: rows, joint answers, hits, skipped orders, failed orders and the library's body
     * count.
     */
    private static final int REPORT_HEAD = 24;
    /**
     * One row is an id int and an unused int, followed by 13 doubles: 8 + 104 = 112 bytes.
     */
    private static final int ROW_BYTES = 8 * 14;
    /**
     * One joint answer is the joint id long followed by six doubles.
     */
    private static final int ANSWER_BYTES = 8 * 7;
    private static final int HIT_LENGTH = 15;
    /**
     * Bytes kept for the error text, which follows its 4-byte length.
     */
    private static final int MOST_ERROR_BYTES = 200;
    /** Starting size of the orders buffer, and the floor it shrinks back to. */
    private static final int FIRST_ORDERS = 64 * 1024;
    /** Encoded orders the batch may hold before it is sent early. */
    private static final int MOST_WAITING = 4 * 1024 * 1024;
    /** Runs in a row a large orders buffer may come in under a quarter full before it shrinks. */
    private static final int QUIET_RUNS = 100;

    /** The newest replica rows received, one per pod the library reported. */
    private final Int2ObjectMap<Row> rows = new Int2ObjectOpenHashMap<>();

    /**
     * The buffers use native byte order because the library reads and writes them directly.
     */
    private ByteBuffer orders = ByteBuffer.allocateDirect(FIRST_ORDERS).order(ByteOrder.nativeOrder());
    private ByteBuffer report = ByteBuffer.allocateDirect(REPORT_HEAD).order(ByteOrder.nativeOrder());
    private long handle;

    /** Bodies the library held at its last run. */
    private int libraryBodies;
    /** Pods added through {@link #addPod} since the last run call. */
    private int addedSince;
    /** Joint rows asked for through {@link #readJoint} since the last run call. */
    private int jointReads;
    /**
     * The current read generation: every replica row carries the generation its last
     * report carried, so a stale row of a pod removed from the library reads as
     * missing.
     */
    private int generation;
    /** The last id {@link #newJointId} handed out. */
    private long lastJoint;

    /** The destination of an explicit readJoint call, valid for one run call. */
    private double[] askedJoint;
    /**
     * The destination of an explicit finish call, valid for one run call, and how
     * many hits its last run delivered.
     */
    private double[] hitsInto;
    private int hitsFound;
    /** Orders the library skipped for bodies or joints that had already left the scene, over the scene's life. */
    private long skippedSoFar;
    /** Run calls the orders buffer has been under a quarter full in a row. */
    private int quietRuns;

    private NativeScene(long handle) {
        this.handle = handle;
    }

    /**
     * Opens the library's simulation scene with its gravity, damping, contact and
     * solver pass settings.
     *
     * @throws IllegalStateException when the library hands out no scene
     */
    public static NativeScene open(Vector3dc gravity, double drag,
            double contactHertz, double contactDamping, int velocityPasses, int positionPasses, int relaxPasses) {
        long handle = NativeEngine.open(
                gravity.x(), gravity.y(), gravity.z(), drag,
                contactHertz, contactDamping, velocityPasses, positionPasses, relaxPasses);
        if (handle == 0L) {
            throw new IllegalStateException("the physics library handed out no scene");
        }
        return new NativeScene(handle);
    }

    /** Adds a body at the given pose. */
    public void addPod(int id, Vector3dc position, Quaterniondc rotation) {
        // 4 for the id, 24 for the position and 32 for the rotation.
        begin(ADD_POD, 60);
        orders.putInt(id);
        put(position);
        put(rotation);
        // Counted so the next rows report has room for bodies the library's last body count did
        // not yet include.
        addedSince++;
    }

    /** Steps the simulated world over the elapsed time and reads back every body row. */
    public void advance(double elapsedSeconds) {
        run(elapsedSeconds, STEP | ROWS);
    }

    /** Sets one block of the static scene. */
    public void block(int x, int y, int z, int kind) {
        begin(BLOCK, 16);
        orders.putInt(x).putInt(y).putInt(z).putInt(kind);
    }

    /** Sends the static section at this position, its cells flat. */
    public void chunk(int x, int y, int z, boolean alive, int[] cells) {
        begin(CHUNK, 16 + CELLS * 4);
        orders.putInt(x).putInt(y).putInt(z).putInt(alive ? 1 : 0);
        putCells(cells);
    }

    /** Frees the simulation world, after which the handle is dead. */
    public void close() {
        // Closing twice does nothing. After close, every order and run throws.
        if (handle != 0L) {
            NativeEngine.close(handle);
            handle = 0L;
        }
    }

    /** Drops the static section at this position. */
    public void dropChunk(int x, int y, int z) {
        begin(DROP_CHUNK, 12);
        orders.putInt(x).putInt(y).putInt(z);
    }

    /**
     * Sends the pending orders without stepping and copies the ray hits into the
     * array, {@link #HIT_LENGTH} numbers each. Returns how many hits came back.
     */
    public int finish(double[] hits) {
        // The array must hold HIT_LENGTH numbers for every hit the run reports, up to HIT_NUMBERS
        // numbers.
        hitsInto = hits;
        hitsFound = 0;
        try {
            run(0.0, HITS);
        } finally {
            hitsInto = null;
        }
        return hitsFound;
    }

    /** Joins two bodies at their attachment points and frames, and sends the batch at once. */
    public void join(long joint, boolean onFloor, int deviceBody, int rigBody, int deviceProbe, Vector3dc devicePoint,
            Vector3dc rigPoint, Quaterniondc deviceFrame, Quaterniondc rigFrame) {
        begin(JOIN, 8 + 4 + 4 + 4 + 4 + 24 + 24 + 32 + 32);
        orders.putLong(joint).putInt(onFloor ? 1 : 0).putInt(deviceBody).putInt(rigBody).putInt(deviceProbe);
        put(devicePoint);
        put(rigPoint);
        put(deviceFrame);
        put(rigFrame);
        // The batch is sent at once, so the joint exists in the library before this call returns.
        run(0.0, 0);
    }

    /** Sets whether the bodies of a joint's two sides touch each other. */
    public void jointContacts(long joint, boolean contacts) {
        begin(JOINT_CONTACTS, 8 + 4);
        orders.putLong(joint).putInt(contacts ? 1 : 0);
    }

    /** Drives one axis of a joint toward the goal with the given spring and damping. */
    public void jointDrive(long joint, int axis, double goal, double spring, double damping) {
        begin(JOINT_DRIVE, 8 + 4 + 8 + 8 + 8);
        orders.putLong(joint).putInt(axis).putDouble(goal).putDouble(spring).putDouble(damping);
    }

    /** Moves one end of a joint to the given point and frame. */
    public void jointEnd(long joint, int side, Vector3dc point, Quaterniondc frame) {
        begin(JOINT_END, 8 + 4 + 24 + 32);
        orders.putLong(joint).putInt(side);
        put(point);
        put(frame);
    }

    /**
     * Describes a block kind, its collision boxes flat as
     * minX,minY,minZ,maxX,maxY,maxZ, six numbers each.
     */
    public void kind(int kind, boolean fluid, int densityUnits, double normalContactSpeed, double fillContactSpeed, double dampingFilter, double[] volume, int volumeBoxes) {
        // 40 fixed bytes plus 48 for each box. volume must hold volumeBoxes * 6 numbers.
        begin(KIND, 4 + 4 + 4 + 4 + 8 + 8 + 8 + volumeBoxes * 6 * 8);
        orders.putInt(kind).putInt(fluid ? 1 : 0).putInt(densityUnits).putInt(volumeBoxes).putDouble(normalContactSpeed).putDouble(fillContactSpeed).putDouble(dampingFilter);
        for (int value = 0, numbers = volumeBoxes * 6; value < numbers; value++) {
            orders.putDouble(volume[value]);
        }
    }

    /** Snaps a body to the given pose. */
    public void move(int id, Vector3dc position, Quaterniondc rotation) {
        begin(MOVE, 60);
        orders.putInt(id);
        put(position);
        put(rotation);
        touch(id);
    }

    /** The next joint id, increasing for the scene's whole life. */
    public long newJointId() {
        // Pre-increment makes 1 the first id, so 0 is never handed out.
        return ++lastJoint;
    }

    /** Pushes a pod at its centre, with an added twist. */
    public void push(int id, Vector3dc push, Vector3dc twist, boolean wake) {
        nudge(PUSH, id, push, twist, wake);
    }

    /** Pushes a pod at a point given as an offset from its centre. */
    public void pushAt(int id, Vector3dc offset, Vector3dc impulse) {
        nudge(PUSH_AT, id, offset, impulse, true);
    }

    /** Fills the six axes of a joint, leaving them zero when the library sends no answer. */
    public void readJoint(long joint, double[] movement) {
        begin(READ_JOINT, 8);
        orders.putLong(joint);
        jointReads++;
        // Zeros stay when no answer comes back. If the run brings several joint answers, the last
        // one fills the array.
        Arrays.fill(movement, 0.0);
        askedJoint = movement;
        try {
            run(0.0, 0);
        } finally {
            askedJoint = null;
        }
    }

    /** Removes a body from the scene and its replica. */
    public void removePod(int id) {
        begin(REMOVE_POD, 4);
        orders.putInt(id);
        // The replica row goes at once, so fresh() on this id runs the batch and then fails.
        rows.remove(id);
    }

    /** The newest replicated world position of a pod into the vector. */
    public Vector3d position(int id, Vector3d store) {
        double[] row = fresh(id);
        return store.set(row[0], row[1], row[2]);
    }

    /** The newest replicated angular velocity of a pod into the vector. */
    public Vector3d spin(int id, Vector3d store) {
        double[] row = fresh(id);
        // Row layout: 0 to 2 position, 3 to 6 rotation x, y, z, w, 7 to 9 linear velocity, and 10
        // to 12 angular velocity.
        return store.set(row[10], row[11], row[12]);
    }

    /** The newest replicated rotation of a pod into the quaternion. */
    public Quaterniond turn(int id, Quaterniond store) {
        double[] row = fresh(id);
        return store.set(row[3], row[4], row[5], row[6]);
    }

    /** The newest replicated linear velocity of a pod into the vector. */
    public Vector3d velocity(int id, Vector3d store) {
        double[] row = fresh(id);
        return store.set(row[7], row[8], row[9]);
    }

    /**
     * The newest replica row of a body, taking a fresh batch first when the row in
     * hand is stale or was touched since.
     */
    private double[] fresh(int id) {
        Row row = rows.get(id);
        // A touched row was changed by an order sent after it was read. The check after the run
        // leaves out touched because every reported row comes back untouched.
        if (row == null || row.generation != generation || row.touched) {
            run(0.0, ROWS);
            row = rows.get(id);
            if (row == null || row.generation != generation) {
                throw new IllegalStateException("body " + id + " is not in the physics scene");
            }
        }
        return row.values;
    }

    /** Adds to a body's linear and angular velocity. */
    public void speed(int id, Vector3dc linear, Vector3dc angular) {
        nudge(SPEED, id, linear, angular, true);
    }

    /** Queues a tick order. */
    public void tick() {
        begin(TICK, 0);
    }

    /** Frees a joint. */
    public void unjoin(long joint) {
        begin(UNJOIN, 8);
        orders.putLong(joint);
    }

    /** Wakes a body. */
    public void wake(int id) {
        begin(WAKE, 4);
        orders.putInt(id);
    }

    /** Replaces a body's mass, centre of mass, inertia about it and block bounds. */
    public void weigh(int id, boolean weighed, double kilograms, Vector3dc centre, Matrix3dc inertiaAboutCentre,
            BlockBounds bounds) {
        begin(WEIGH, 4 + 4 + 8 + 24 + 72 + 24);
        orders
            .putInt(id)
            .putInt(weighed ? 1 : 0)
            .putDouble(kilograms)
            .putDouble(centre.x())
            .putDouble(centre.y())
            .putDouble(centre.z())
            .putDouble(inertiaAboutCentre.m00())
            .putDouble(inertiaAboutCentre.m01())
            .putDouble(inertiaAboutCentre.m02())
            .putDouble(inertiaAboutCentre.m10())
            .putDouble(inertiaAboutCentre.m11())
            .putDouble(inertiaAboutCentre.m12())
            .putDouble(inertiaAboutCentre.m20())
            .putDouble(inertiaAboutCentre.m21())
            .putDouble(inertiaAboutCentre.m22());
        put(bounds);
        touch(id);
    }

    /**
     * Starts one order in the batch: its dispatch code and the byte length of the
     * payload that follows. Sends the batch first when this order would push it past
     * {@link #MOST_WAITING}, and grows the orders buffer when it has no room.
     */
    private void begin(int kind, int length) {
        if (handle == 0L) {
            throw new IllegalStateException("the physics scene is not open");
        }
        int total = ORDER_HEAD + length;
        // Sends early only when something is waiting, so one order larger than MOST_WAITING still
        // goes in, through growth, on an empty buffer.
        if (orders.position() > 0 && orders.position() + total > MOST_WAITING) {
            run(0.0, 0);
        }
        if (orders.remaining() < total) {
            // Doubling keeps growth rare, and the exact need covers an order larger than the
            // doubled capacity.
            resizeOrders(Math.max(orders.capacity() * 2, orders.position() + total));
        }
        // The 8-byte head is the kind and then the payload length.
        orders.putInt(kind).putInt(length);
    }

    private void nudge(int kind, int id, Vector3dc first, Vector3dc second, boolean wake) {
        begin(kind, 4 + 4 + 24 + 24);
        orders.putInt(id).putInt(wake ? 1 : 0);
        put(first);
        put(second);
        touch(id);
    }

    private void put(BlockBounds bounds) {
        orders.putInt(bounds.minX).putInt(bounds.minY).putInt(bounds.minZ);
        orders.putInt(bounds.maxX).putInt(bounds.maxY).putInt(bounds.maxZ);
    }

    private void put(Quaterniondc rotation) {
        orders.putDouble(rotation.x()).putDouble(rotation.y()).putDouble(rotation.z()).putDouble(rotation.w());
    }

    private void put(Vector3dc vector) {
        orders.putDouble(vector.x()).putDouble(vector.y()).putDouble(vector.z());
    }

    private void putCells(int[] cells) {
        int position = orders.position();
        // The int view starts at the current position and takes this buffer's byte order, but it
        // does not move this buffer's position, so the position is advanced by hand. cells must
        // hold at least CELLS entries.
        orders.asIntBuffer().put(cells, 0, CELLS);
        orders.position(position + 4 * CELLS);
    }

    private ByteBuffer reportFor(int flags, int addedPods, int jointRowsWanted) {
        // Report size, for example a rows run with 10 bodies known, 2 added and no joint reads: 24
        // + 4 + 200 + 12 * 112 = 1572 bytes. A hits run adds 1500 * 8 = 12000 bytes.
        int capacity = REPORT_HEAD
            + jointRowsWanted * ANSWER_BYTES
            + 4 + MOST_ERROR_BYTES
            + ((flags & ROWS) != 0 ? (libraryBodies + addedPods) * ROW_BYTES : 0)
            + ((flags & HITS) != 0 ? HIT_NUMBERS * 8 : 0);
        if (report.capacity() < capacity) {
            // The report buffer only ever grows, at least doubling each time.
            report = ByteBuffer.allocateDirect(Math.max(capacity, report.capacity() * 2)).order(ByteOrder.nativeOrder());
        }
        return report;
    }

    /** Reallocates the orders buffer at the given capacity, keeping the orders written so far. */
    private void resizeOrders(int capacity) {
        ByteBuffer bigger = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
        // flip and put copy bytes 0 to position, and leave the new buffer's position at the old
        // one, so writing carries on where it stopped.
        orders.flip();
        bigger.put(orders);
        orders = bigger;
    }

    private void run(double seconds, int flags) {
        if (handle == 0L) {
            throw new IllegalStateException("the physics scene is not open");
        }
        ByteBuffer batch = orders;
        int used = batch.position();
        // Clearing sets the position back to zero so the next orders overwrite this batch. The
        // library is told how many bytes to read through used.
        batch.clear();

        // The counts are taken and reset before the native call, so a nested run, such as the one
        // below for a negative row count, starts again from zero.
        int addedPods = addedSince;
        int jointRowsWanted = jointReads;
        addedSince = 0;
        jointReads = 0;

        ByteBuffer answer = reportFor(flags, addedPods, jointRowsWanted);
        NativeEngine.run(handle, batch, used, answer, seconds, flags);
        // Reading starts at byte zero whatever position the answer buffer had.
        answer.clear();

        int rowsReported = answer.getInt();
        int jointAnswers = answer.getInt();
        int hitsReported = answer.getInt();
        int skippedOrders = answer.getInt();
        int failed = answer.getInt();
        libraryBodies = answer.getInt();

        if ((flags & ROWS) != 0) {
            // Only a rows run moves the generation, so any pod the library left out of this report
            // keeps the old generation and fresh() treats it as missing.
            generation++;
        }
        // Joint answers and hits are read even with no destination array, because the rows further
        // on are only found by reading the report in order.
        for (int i = 0; i < jointAnswers; i++) {
            answer.getLong();
            for (int value = 0; value < 6; value++) {
                double component = answer.getDouble();
                if (askedJoint != null) {
                    askedJoint[value] = component;
                }
            }
        }
        for (int value = 0, numbers = hitsReported * HIT_LENGTH; value < numbers; value++) {
            double component = answer.getDouble();
            if (hitsInto != null) {
                hitsInto[value] = component;
            }
        }
        // hitsFound counts only hits from a run that asked for them.
        if (hitsInto != null && (flags & HITS) != 0) {
            hitsFound = hitsReported;
        }
        int errorLength = answer.getInt();
        String errorText = "";
        if (errorLength > 0) {
            byte[] text = new byte[errorLength];
            answer.get(text);
            errorText = new String(text, StandardCharsets.UTF_8);
        }
        for (int i = 0; i < rowsReported; i++) {
            int id = answer.getInt();
            answer.getInt(); // unused
            Row row = rows.get(id);
            if (row == null) {
                row = new Row();
                rows.put(id, row);
            }
            for (int value = 0; value < 13; value++) {
                row.values[value] = answer.getDouble();
            }
            row.generation = generation;
            row.touched = false;
        }

        if (skippedOrders > 0) {
            long skippedBefore = skippedSoFar;
            skippedSoFar += skippedOrders;
            // Logs the first skip and then each time the running total crosses a multiple of 1000.
            // For example, 995 plus 10 gives 1005, and 995 / 1000 != 1005 / 1000.
            if (skippedBefore == 0L || skippedSoFar / 1000 != skippedBefore / 1000) {
                Engine.LOGGER.warn("The physics library left out {} orders for bodies or joints that had already left the scene ({} in this level so far, said again every 1000)", skippedOrders, skippedSoFar);
            }
        }

        // The buffer was cleared above and nothing has been written since, so a shrink always
        // lands on FIRST_ORDERS.
        if (orders.capacity() > 1024 * 1024 && used < orders.capacity() / 4) {
            if (++quietRuns >= QUIET_RUNS) {
                quietRuns = 0;
                resizeOrders(Math.max(FIRST_ORDERS, orders.position() * 2));
            }
        } else {
            quietRuns = 0;
        }

        // A negative row count brings one further rows run, whose report is sized from the body
        // count this report just gave.
        if (rowsReported < 0) {
            run(0.0, ROWS);
        }
        // The error is thrown only after the whole report has been read, so the rows, counters and
        // generation already match the library.
        if (failed > 0) {
            throw new IllegalStateException(
                "SampPhysics library: " + errorText
                    + (failed > 1 ? " (and " + (failed - 1) + " more orders failed)" : "")
                    + ", the other orders of the run went through"
            );
        }
    }

    private void touch(int id) {
        Row row = rows.get(id);
        if (row != null) {
            row.touched = true;
        }
    }

    private static final class Row {
        final double[] values = new double[13];
        /**
         * A new row gets the current generation as soon as it is created in run.
         */
        int generation = -1;
        boolean touched;
    }
}
