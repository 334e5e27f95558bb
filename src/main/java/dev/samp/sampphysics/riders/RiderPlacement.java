package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.pod.Pod;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class RiderPlacement {
    /**
     * The rider's world position out of the seat's zone, or its position unchanged if it can't move out.
     */
    public static Vec3 outOfZone(Entity rider, Pod seatIn) {
        if (PodEntities.canMoveOut(rider)) {
            return outOfZone(rider, rider.position(), seatIn);
        } 
    
        return rider.position();
    }

    /**
     * The eye is turned with the pod, then the feet are put back straight below it by the unturned
     * eye height. With the eye 1.62 above the feet, the feet always end 1.62 below the placed eye.
     */
    public static Vec3 outOfZone(Entity rider, Vec3 seated, Pod seatIn) {
        Vec3 eye = rider.getEyePosition();
        Vec3 feet = rider.position();

        // places the eye with the pod's pose, then puts the feet back below it
        return seatIn.pose()
            .toWorld(seated.add(eye.subtract(feet)))
            .add(feet.subtract(eye));
    }
}
