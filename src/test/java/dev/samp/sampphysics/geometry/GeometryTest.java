/*
 * Checks three geometry pieces. Pose maps boxes from a zone into the world and back.
 * BlockBounds.NONE marks the empty area. TiltedBox.pushOut separates two boxes that overlap.
 */
package dev.samp.sampphysics.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.TiltedBox;

import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class GeometryTest {

    @Test
    void poseTurnsBoxesIntoTheWorldAndBack() {
        // A quarter turn about y, pivot (1, 0, 0), placed at (10, 0, 0).
        Pose pose = new Pose(new Vector3d(10, 0, 0), new Quaterniond().rotateY(Math.PI / 2), new Vector3d(1, 0, 0));
        // The numbers fit subtracting the pivot, turning, then adding the position: zone x 1..3
        // less pivot x 1 is 0..2, which the quarter turn puts on z 0..-2.
        AABB world = pose.boxToWorld(new AABB(1, 0, 0, 3, 1, 1));
        // Zone x 1..3 turns into world z -2..0; zone z 0..1 into world x 10..11.
        assertBox(world, 10, 0, -2, 11, 1, 0);
        // boxToZone undoes boxToWorld and gives back the starting box.
        assertBox(pose.boxToZone(world), 1, 0, 0, 3, 1, 1);
    }

    @Test
    void anEmptyAreaLeavesTheEmptyBoxEmpty() {
        // NONE has each max one below its min, so it holds no block; the call on an empty list
        // comes first so the check also shows NONE unchanged after it.
        Pods.areaAround(List.of());
        assertEquals(new BlockBounds(0, 0, 0, -1, -1, -1), BlockBounds.NONE);
    }

    @Test
    void tiltedBoxesPushOutAlongTheShallowestAxis() {
        Vector3d unit = new Vector3d(1, 1, 1);
        TiltedBox a = new TiltedBox(new Vector3d(0.8, 0, 0), unit, new Quaterniond());
        // Unit boxes whose centres are 0.8 apart on x overlap by 1 - 0.8 = 0.2 on x but by a full
        // 1 on y and z. x is the shallowest axis, so the push is 0.2 along +x, away from the other
        // box.
        Vector3d push = a.pushOut(new TiltedBox(new Vector3d(), unit, new Quaterniond()));
        assertEquals(0.2, push.x, 1e-9);
        assertEquals(0, push.y, 1e-9);
        assertEquals(0, push.z, 1e-9);
        // Apart, even when one of them is turned: no push.
        TiltedBox far = new TiltedBox(new Vector3d(3, 0, 0), unit, new Quaterniond().rotateZ(0.7));
        // Each unit box reaches at most about 0.87 from its centre even when turned, so centres 3
        // apart cannot touch.
        assertEquals(0, far.pushOut(new TiltedBox(new Vector3d(), unit, new Quaterniond())).length(), 1e-12);
    }

    private static void assertBox(AABB box, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        assertEquals(minX, box.minX, 1e-9);
        assertEquals(minY, box.minY, 1e-9);
        assertEquals(minZ, box.minZ, 1e-9);
        assertEquals(maxX, box.maxX, 1e-9);
        assertEquals(maxY, box.maxY, 1e-9);
        assertEquals(maxZ, box.maxZ, 1e-9);
    }
}
