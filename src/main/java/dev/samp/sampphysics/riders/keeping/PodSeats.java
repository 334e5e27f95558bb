package dev.samp.sampphysics.riders.keeping;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.PodEntities;
import dev.samp.sampphysics.riders.RiderPlacement;
import dev.samp.sampphysics.world.Seen;
import dev.samp.sampphysics.world.Where;

import java.util.function.BinaryOperator;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Seats inside pod zones and the riders sitting on them. */
public final class PodSeats {
	/** A joined seat box wider than this is not used. */
	private static final double TOO_WIDE = 256;

	private PodSeats() {}

	/** The world spot a rider dismounts to: the given spot moved out of its pod, or else just above a
	 *  vehicle that sits in a pod. */
	public static Vec3 dismountSpot(LivingEntity rider, double x, double y, double z, @Nullable Entity vehicle) {
		Vec3 landing = new Vec3(x, y, z);
		try {
			Pod spotIn = Where.pod(rider.level(), landing);
			// The spot's own pod takes priority over the vehicle's pod.
			if (spotIn != null) landing = spotIn.pose().toWorld(landing);
			else if (vehicle != null) {
				Pod seatIn = Where.pod(rider.level(), vehicle.position());
				// Lands 0.6 above the vehicle, mapped out of its zone.
				if (seatIn != null) landing = seatIn.pose().toWorld(vehicle.position().add(0, 0.6, 0));
			}
		} catch (Throwable ignored) {}
		return landing;
	}

	public static boolean inPod(Entity seat) {
		try {
			return Where.pod(seat) != null;
		} catch (Throwable ignored) {
			// Errors count as not in a pod.
			return false;
		}
	}

	/** Joins the rider's box with the seat's box, using a cube around the seat's world spot when the seat is in a pod. */
	public static AABB joinSeatBox(Player rider, AABB own, AABB seatBox, BinaryOperator<AABB> join) {
		try {
			Entity vehicle = rider.getVehicle();
			Pod seatIn = vehicle == null ? null : Where.pod(vehicle);
			if (seatIn != null) {
				Vec3 middle = seatIn.pose().toWorld(seatBox.getCenter());
				// Uses a cube with half the seat box's largest side. A 1 by 0.5 by 2 box gives
				// reach 1, a cube 2 wide.
				double reach = Math.max(seatBox.getXsize(), Math.max(seatBox.getYsize(), seatBox.getZsize())) / 2;
				return join.apply(own, new AABB(middle.x - reach, middle.y - reach, middle.z - reach,
						middle.x + reach, middle.y + reach, middle.z + reach));
			}
		} catch (Throwable ignored) {}
		// Also reached when the lookup above throws.
		AABB joined = join.apply(own, seatBox);
		// Only the X and Z sizes are checked; Y may exceed TOO_WIDE.
		return joined.getXsize() > TOO_WIDE || joined.getZsize() > TOO_WIDE ? own : joined;
	}

	/** Moves a just-placed passenger out of the pod zone it was placed in. */
	public static void placedRider(Entity vehicle, Entity passenger) {
		// Does nothing unless the passenger is actually seated on this vehicle.
		if (!vehicle.hasPassenger(passenger)) return;
		Pod placedIn = Where.pod(vehicle.level(), passenger.position());
		if (placedIn != null) passenger.setPos(RiderPlacement.outOfZone(passenger, placedIn));
	}

	/** Moves a rider out of the zone of the pod its seat is in. */
	public static void riderOutOfZone(Entity rider) {
		Entity vehicle = rider.getVehicle();
		if (vehicle == null) return;
		Pod seatIn = Where.pod(vehicle);
		// Moves the rider only when it is in the same pod as its seat.
		if (seatIn != null && Where.pod(rider.level(), rider.position()) == seatIn)
			rider.setPos(RiderPlacement.outOfZone(rider, seatIn));
	}

	/** Replaces a saved "Pos" value with the spot to write to disk. */
	public static Object spotToSave(Entity saved, String key, Object value) {
		// Only a Vec3 stored under "Pos" is replaced; every other value passes through.
		return "Pos".equals(key) && value instanceof Vec3 spot ? worldSpotToSave(saved, spot) : value;
	}

	/** Dismounts the single player from each seat in the pod grid before the chunk unloads. */
	public static void standUpBeforeUnload(EntitySectionStorage<EntityAccess> sections, long chunk) {
		try {
			// The lists are copied before dismounting changes passengers. isVehicle guarantees
			// getFirst has an entry.
			for (EntitySection<EntityAccess> section : sections.getExistingSectionsInChunk(chunk).toList())
				for (EntityAccess stored : section.getEntities().toList())
					if (stored instanceof Entity seat && zoneSeatWithPlayer(seat))
						seat.getPassengers().getFirst().removeVehicle();
		} catch (Throwable ignored) {}
	}

	private static Vec3 worldSpotToSave(Entity saved, Vec3 spot) {
		try {
			// Entities that cannot move out save the given spot unchanged.
			if (!PodEntities.canMoveOut(saved)) return spot;
			Entity vehicle = saved.getVehicle();
			// A rider of a seat in a pod saves its current position instead of the given spot.
			Vec3 kept = vehicle != null && Where.pod(vehicle) != null ? saved.position() : spot;
			// Only players are mapped through Seen.inWorld.
			return saved instanceof Player ? Seen.inWorld(saved.level(), kept) : kept;
		} catch (Throwable ignored) {
			return spot;
		}
	}

	/** Whether the entity is a seat in the pod grid, still to be saved, carrying exactly one player. */
	private static boolean zoneSeatWithPlayer(Entity seat) {
		PodGrid grid = PodGrid.forLevel(seat.level());
		if (grid == null || !grid.withinGrid(seat.chunkPosition())) return false;
		Entity.RemovalReason removed = seat.getRemovalReason();
		// A null removal reason means the seat is not removed. A removed seat counts only if its
		// reason still saves it.
		return (removed == null || removed.shouldSave()) && seat.isVehicle() && seat.hasExactlyOnePlayerPassenger();
	}
}
