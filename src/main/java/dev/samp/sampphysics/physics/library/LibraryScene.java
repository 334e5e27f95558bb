package dev.samp.sampphysics.physics.library;

import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.bridge.NativeScene;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.physics.Scene;
import dev.samp.sampphysics.physics.SolverTuning;
import dev.samp.sampphysics.physics.Terrain;
import dev.samp.sampphysics.physics.joints.JointPlan;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.weight.Mass;

import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The {@link dev.samp.sampphysics.physics.Scene} back end over the native library. Bodies are addressed by slot.
 */
public final class LibraryScene implements Scene {
    /**
     * Static, so slots are unique across every scene in the process. newSlot locks the class
     * because scenes may be made on different threads.
     */
    private static int lastSlot = -1;

    /** Sent as the mass spread when a pod has no known centre of mass. */
    private static final Matrix3dc NO_SPREAD = new Matrix3d().zero();

    private final ServerLevel world;
    private final LibraryTerrain terrain;
    private final Thuds thuds;

    /** Joints made through this scene; those whose body was removed are marked gone and dropped at the next tick or
     * step. */
    private final List<LibraryJoint> joints = new ArrayList<>();
    /** Buffer the library fills with each tick's hits when it finishes. */
    private final double[] hits = new double[NativeScene.HIT_NUMBERS];
    /** The pods in the scene by body slot. */
    private final Int2ObjectMap<LivePod> pods = new Int2ObjectArrayMap<>();

    /** The open native scene, or {@code null} when closed. */
    private NativeScene library;

    public LibraryScene(ServerLevel world) {
        this.world = world;
        this.terrain = new LibraryTerrain(this, world, new FastBlockAccess(world));
        this.thuds = new Thuds(world, terrain, pods);
    }

    @Override
    public void addPod(LivePod pod, Pose start) {
        aliveOrThrow(pod);
        // The body must be in the library before weightChanged below, which addresses it by slot.
        library().addPod(pod.bodySlot(), start.position(), start.rotation());
        pod.body().followWeight(1);
        // A known centre of mass becomes the pose's pivot and is passed on to the library.
        final var pcom = pod.weights().centre();
        if (pcom != null) {
            // The pivot is set before weightChanged so that the pose and the library take the same
            // centre.
            pod.pose().pivot().set(pcom);
            weightChanged(pod);
        }
        // The pod is listed only once the library calls have succeeded.
        pods.put(pod.bodySlot(), pod);
    }

    @Override
    public void close() {
        if (library != null) {
            library.close();
            library = null;
        }
    }

    @Override
    public void finishTick() {
        // Plays the hits the library reported for this tick.
        thuds.play(hits, library().finish(hits));
    }

    @Override
    @Nullable
    public SlideLink join(@Nullable PhysicsBody first, @Nullable PhysicsBody second, JointPlan plan) {
        // Self or world joints are refused before the point checks run, and their error is not
        // wrapped.
        JointPlan.refuseSelfOrWorld(first, second);

        // Any failure from the checks is rethrown as IllegalArgumentException, with the original
        // as its cause.
        try {
            plan.check(ServerPodGrid.forLevel(world), first, second);
        } catch (Exception e) {
            throw new IllegalArgumentException("the joint did not pass its checks", e);
        }

        // -1 stands for the world side.
        final int firstSlot = first == null ? -1 : first.bodySlot();
        final int secondSlot = second == null ? -1 : second.bodySlot();
        // The id is taken from the library before join is called. If join throws, remove unjoins
        // that id and the joint is never listed.
        var joint = new LibraryJoint(library(), library().newJointId(), firstSlot, secondSlot);

        try {
            library().join(joint.id(), plan.kind() == JointPlan.Kind.FIXED, firstSlot, secondSlot, plan.heldBits(), plan.firstAt(), plan.secondAt(), plan.firstFrame(), plan.secondFrame());
        } catch (RuntimeException e) {
            joint.remove();
            throw e;
        }

        joints.add(joint);
        return joint;
    }

    @Override
    public Motion motionOf(PhysicsBody body) {
        return new BodyMotion(body);
    }

    @Override
    public int newSlot() {
        synchronized (LibraryScene.class) {
            return ++lastSlot;
        }
    }

    @Override
    public void open(Vector3dc gravity, double drag, SolverTuning tuning) {
        library = NativeScene.open(gravity, drag, tuning.contactHertz(), tuning.contactDamping(), tuning.passes(), tuning.innerPasses(), tuning.settlePasses());
    }

    @Override
    public Pose readPose(LivePod pod, Pose into) {
        aliveOrThrow(pod);
        library().position(pod.bodySlot(), into.position());
        library().turn(pod.bodySlot(), into.rotation());
        return into;
    }

    @Override
    public void removePod(LivePod pod) {
        // The joints are marked gone here, so isAlive returns false at once. They are dropped from
        // the list at the next startTick or step.
        library().removePod(pod.bodySlot());
        pods.remove(pod.bodySlot());
        for (var joint : joints) {
            if (joint.endsAt(pod.bodySlot())) {
                joint.endGone();
            }
        }
    }

    @Override
    public void startTick() {
        library().tick();
        // In a tick the library ticks first and joints are let go afterwards. In step they are let
        // go before advancing.
        letGoOfJoints();
    }

    @Override
    public void step(double dt) {
        letGoOfJoints();
        library().advance(dt);
    }

    @Override
    public Terrain terrain() {
        return terrain;
    }

    @Override
    public void weightChanged(LivePod pod) {
        aliveOrThrow(pod);

        final Mass weights = pod.weights();
        final var com = weights.centre();
        final boolean has = com != null;
        // Without a centre of mass, the library gets zero kilograms, a zero centre and a zero
        // spread. The zone's bounding box is sent either way.
        library().weigh(pod.bodySlot(), has, has ? weights.kilograms() : 0, has ? com : Vectors.ZERO, has ? weights.spread() : NO_SPREAD, pod.zone().getBoundingBox());
    }

    NativeScene library() {
        if (library == null) {
            throw new IllegalStateException("the physics scene is not open");
        }
        return library;
    }

    private static void aliveOrThrow(PhysicsBody body) {
        if (body.isGone()) {
            throw new IllegalStateException("that body has left the physics scene");
        }
    }

    /** Drops every gone joint from the list. */
    private void letGoOfJoints() {
        // This drops both joints removed through remove() and joints whose body left the scene.
        joints.removeIf(LibraryJoint::isGone);
    }

    /** The library seen as one body's motion. */
    private final class BodyMotion implements Motion {
        private final PhysicsBody body;
        /**
         * Scratch space for this motion only, reused by every impulseAt call.
         */
        private final Vector3d fromCentre = new Vector3d();

        BodyMotion(PhysicsBody body) {
            this.body = body;
        }

        @Override
        public void addVelocity(Vector3dc deltaV, Vector3dc deltaAngular) {
            aliveOrThrow(body);
            library().speed(body.bodySlot(), deltaV, deltaAngular);
        }

        @Override
        public void impulseAt(Vector3dc point, Vector3dc impulse) {
            aliveOrThrow(body);

            // A non-finite point or impulse is dropped without anything being sent.
            if (!point.isFinite() || !impulse.isFinite()) {
                return;
            }

            // The library takes the point relative to the body's centre of mass; a body without
            // one was sent the zero centre (see weightChanged).
            final Vector3dc centre = body.weights().centre();
            library().pushAt(body.bodySlot(), point.sub(centre != null ? centre : Vectors.ZERO, fromCentre), impulse);
        }

        @Override
        public void moveTo(Vector3dc position, Quaterniondc rotation) {
            aliveOrThrow(body);
            library().move(body.bodySlot(), position, rotation);
            // For a pod the local pose is updated as well, so it matches what the library was
            // sent. Other bodies only move in the library.
            if (body instanceof LivePod pod) {
                pod.pose().position().set(position);
                pod.pose().rotation().set(rotation);
            }
        }

        @Override
        public void push(Vector3dc push, Vector3dc twist, boolean wake) {
            aliveOrThrow(body);
            library().push(body.bodySlot(), push, twist, wake);
        }

        @Override
        public Vector3d spin(Vector3d into) {
            aliveOrThrow(body);
            return library().spin(body.bodySlot(), into);
        }

        @Override
        public Vector3d velocity(Vector3d into) {
            aliveOrThrow(body);
            return library().velocity(body.bodySlot(), into);
        }

        @Override
        public void wake() {
            aliveOrThrow(body);
            library().wake(body.bodySlot());
        }
    }
}
