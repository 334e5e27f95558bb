package dev.samp.sampphysics.geometry;

import dev.samp.sampphysics.api.PodPose;

import java.text.NumberFormat;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A mutable position, rotation and pivot.
 *
 * <p>{@link #directionToWorld} turns a zone-space direction into world space by the rotation, and
 * {@link #directionToZone} does the reverse.
 */
public final class Pose implements PodPose {
	private final Vector3d position;
	private final Quaterniond rotation;
	private final Vector3d pivot;

	/**
	 * Starts at the origin with the identity rotation and a zero pivot.
	 */
	public Pose() { this.position = new Vector3d(); this.rotation = new Quaterniond(); this.pivot = new Vector3d(); }

	public Pose(final PodPose copyOf) { this(); set(copyOf); }

	public Pose(final Vector3dc position, final Quaterniondc rotation, final Vector3dc pivot) {
		this.position = new Vector3d(position); this.rotation = new Quaterniond(rotation); this.pivot = new Vector3d(pivot);
	}

	/** Whether position and pivot each lie within {@code reach} of the other's, and the rotation between the two is at most {@code angle}. */
	public boolean closeTo(final PodPose other, final double reach, final double angle) {
		final double reachSquared = reach * reach;
		// Squared distances avoid a square root; a negative reach acts like its magnitude.
		return this.position.distanceSquared(other.position()) <= reachSquared
			&& this.pivot.distanceSquared(other.pivot()) <= reachSquared
			&& this.rotation.div(other.rotation(), new Quaterniond()).angle() <= angle;
	}

	/** A zone-space direction turned into world space. */
	public Vec3 directionToWorld(final Vec3 zoneDirection) {
		final Vector3d out = directionToWorld(new Vector3d(zoneDirection.x, zoneDirection.y, zoneDirection.z));
		return new Vec3(out.x, out.y, out.z);
	}

	public Vector3d directionToWorld(final Vector3dc zoneDirection, final Vector3d dest) { return rotation.transform(zoneDirection, dest); }
	public Vector3d directionToZone(final Vector3dc worldDirection, final Vector3d dest) { return rotation.transformInverse(worldDirection, dest); }

	/** Moves by {@code amount} from here toward {@code target}, componentwise and rotation by nlerp. */
	public Pose lerp(final PodPose target, final double amount) { return lerp(target, amount, this); }
	/**
	 * The one-argument form passes this as dest; each component is read and written within a
	 * single JOML call, so writing into this gives the same result as into a separate pose.
	 */
	public Pose lerp(final PodPose target, final double amount, final Pose dest) {
		this.position.lerp(target.position(), amount, dest.position);
		this.rotation.nlerp(target.rotation(), amount, dest.rotation);
		this.pivot.lerp(target.pivot(), amount, dest.pivot);
		return dest;
	}

	// Hands back the live components, not copies.
	@Override public Vector3d pivot() { return this.pivot; }
	@Override public Vector3d position() { return this.position; }
	@Override public Quaterniond rotation() { return this.rotation; }

	public Pose set(final PodPose source) {
		// Values are copied, so later changes to source do not reach this pose; source may be
		// this.
		this.position.set(source.position());
		this.rotation.set(source.rotation());
		this.pivot.set(source.pivot());
		return this;
	}

	@Override
	public String toString() {
		// The default-locale format changes the decimal separator between locales, so this text is
		// for reading, not parsing.
		final NumberFormat shown = NumberFormat.getInstance();
		return "Pose{at " + this.position.toString(shown) + ", turned " + this.rotation.toString(shown) + ", around " + this.pivot.toString(shown) + "}";
	}
}
