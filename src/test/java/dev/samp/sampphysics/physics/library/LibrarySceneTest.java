/*
 * Opens PodPhysics on an anonymous ServerLevel; initialize picks the scene, and the test requires
 * a LibraryScene. add registers a body's slot in the native scene, unrotated at (0, 100, 0), and
 * weighs it when its mass has a centre. The tests cover the library status, one tick of motion,
 * removing a body, joining two bodies and an impulse on a body with no centre of mass. Each test
 * gets a fresh scene, closed afterwards.
 */
package dev.samp.sampphysics.physics.library;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.bridge.LibraryFile;
import dev.samp.sampphysics.bridge.NativeScene;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.pod.weight.Mass;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The solver scene over the native library stand-in, opened the way a level's PodPhysics opens it. */
class LibrarySceneTest {
    /** A body as the scene sees it; pods need a pod grid, which only the mixins give a level. */
    private record Body(int bodySlot, Mass weights) implements PhysicsBody {
        /**
         * Never gone, so the scene never drops these bodies on its own.
         */
        public boolean isGone() { return false; }
    }

    private PodPhysics physics;
    private LibraryScene scene;

    @BeforeEach
    void open() {
        // initialize must run before scene() is asked for.
        physics = new PodPhysics(new ServerLevel() {});
        physics.initialize();
        scene = assertInstanceOf(LibraryScene.class, physics.scene());
    }

    @AfterEach
    void close() {
        // Closes the native scene after every test, so each test starts with no bodies.
        scene.close();
    }

    /** What LibraryScene.addPod sends for a pod at (0, 100, 0): the body, then its weight when it has a centre. */
    private Body add(Mass weights) {
        // Each newSlot call gives a new slot, so two bodies added in one test do not share one.
        Body body = new Body(physics.newSlot(), weights);
        scene.library().addPod(body.bodySlot(), new Vector3d(0, 100, 0), new Quaterniond());
        // A mass with no centre is never weighed; bodyWithoutCentreOfMassTakesAPunch relies on
        // that.
        if (weights.centre() != null)
            scene.library().weigh(body.bodySlot(), true, weights.kilograms(), weights.centre(), weights.spread(), new BlockBounds(0, 0, 0, 1, 1, 1));
        return body;
    }

    @Test
    void libraryLoadsAsVersion6() {
        assertTrue(LibraryFile.available());
        assertTrue(EngineHooks.physicsStatus.endsWith(" version 6 loaded"), EngineHooks.physicsStatus);
    }

    @Test
    void weighedBodyFallsForOneTickAndStops() {
        Body body = add(Mass.cube(12));
        Motion motion = physics.motionOf(body);
        // A velocity of 1 block/s on x and a spin of 0.5 about y.
        motion.addVelocity(new Vector3d(1, 0, 0), new Vector3d(0, 0.5, 0));
        // One tick is startTick, then a step of 0.05 s, then finishTick.
        scene.startTick();
        scene.step(0.05);
        scene.finishTick();
        // Gravity is the air's pull, -11 blocks/s²: one 0.05 s tick falls 11 * 0.05² / 2.
        Vector3d at = scene.library().position(body.bodySlot(), new Vector3d());
        // x moves 1 * 0.05 = 0.05 in the tick.
        assertEquals(0.05, at.x, 1e-9);
        assertEquals(100 - 11 * 0.05 * 0.05 / 2, at.y, 1e-9);
        // The fall speed after one tick is -11 * 0.05 = -0.55.
        assertEquals(-0.55, motion.velocity(new Vector3d()).y, 1e-9);
        // The spin is unchanged by the tick: 0.5 about y.
        assertEquals(0.5, motion.spin(new Vector3d()).y, 1e-9);

        // stop zeroes both velocity and spin.
        motion.stop();
        assertEquals(0, motion.velocity(new Vector3d()).length(), 1e-12);
        assertEquals(0, motion.spin(new Vector3d()).length(), 1e-12);
    }

    @Test
    void removedBodyIsGoneAndTheOthersStay() {
        Body gone = add(Mass.cube(12));
        Body kept = add(Mass.cube(12));
        scene.library().removePod(gone.bodySlot());
        // Reading the motion of a removed body throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> physics.motionOf(gone).velocity(new Vector3d()));
        // The kept body is still at y 100, since no step ran.
        assertEquals(100, scene.library().position(kept.bodySlot(), new Vector3d()).y, 1e-9);
    }

    @Test
    void twoBodiesJoin() {
        Body a = add(Mass.cube(12)), b = add(Mass.cube(12));
        NativeScene library = scene.library();
        // Joins the two bodies under a new joint id, with zero offsets and unturned rotations.
        assertDoesNotThrow(() -> library.join(library.newJointId(), true, a.bodySlot(), b.bodySlot(), 0,
                Vectors.ZERO, Vectors.ZERO, new Quaterniond(), new Quaterniond()));
    }

    @Test
    void bodyWithoutCentreOfMassTakesAPunch() {
        Body light = add(new Mass() {});
        // An impulse upward at the point (1, 2, 3) on a body that was never weighed.
        assertDoesNotThrow(() -> physics.motionOf(light).impulseAt(new Vector3d(1, 2, 3), new Vector3d(0, 1, 0)));
    }
}
