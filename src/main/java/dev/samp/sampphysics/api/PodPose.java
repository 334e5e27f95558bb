package dev.samp.sampphysics.api;

import dev.samp.sampphysics.geometry.Bounds;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The pose of a pod: its position, rotation and pivot, with conversions between zone
 * space and world space.
 */
public interface PodPose {

  /**
   * Its position in world space.
   */
  Vector3dc position();

  /** Its rotation. */
  Quaterniondc rotation();

  /** The point in zone space it turns about. */
  Vector3dc pivot();

  /**
   * Converts a zone point to world space, into the given vector.
   */
  default Vector3d toWorld(Vector3dc point, Vector3d into) {
    // Subtract the pivot, rotate, then add the position. With pivot (1,0,0), position (10,0,0) and
    // no turn, zone (3,0,0) becomes world (12,0,0).
    point.sub(pivot(), into);
    rotation().transform(into);
    return into.add(position());
  }

  /** Converts a zone point to world space, in place. */
  default Vector3d toWorld(Vector3d point) {
    // Safe in place, because into only receives values after the source is read.
    return toWorld(point, point);
  }

  default Vec3 toWorld(Vec3 point) {
    Vector3d into = toWorld(new Vector3d(point.x, point.y, point.z));
    return new Vec3(into.x, into.y, into.z);
  }

  /**
   * Converts a world point to zone space, into the given vector.
   */
  default Vector3d toZone(Vector3dc point, Vector3d into) {
    // The exact reverse of toWorld: subtract the position, undo the rotation, then add the pivot.
    rotation().transformInverse(point.sub(position(), into));
    return into.add(pivot());
  }

  /** Converts a world point to zone space, in place. */
  default Vector3d toZone(Vector3d point) {
    return toZone(point, point);
  }

  default Vec3 toZone(Vec3 point) {
    Vector3d into = toZone(new Vector3d(point.x, point.y, point.z));
    return new Vec3(into.x, into.y, into.z);
  }

  /**
   * Turns a world direction into zone space, in place.
   */
  default Vector3d directionToZone(Vector3d direction) {
    // Directions use only the rotation. Position and pivot do not apply.
    return rotation().transformInverse(direction);
  }

  default Vec3 directionToZone(Vec3 direction) {
    Vector3d into = directionToZone(new Vector3d(direction.x, direction.y, direction.z));
    return new Vec3(into.x, into.y, into.z);
  }

  /** Turns a zone direction into world space, in place. */
  default Vector3d directionToWorld(Vector3d direction) {
    return rotation().transform(direction);
  }

  /** The zone-to-world matrix, written into the given one. */
  default Matrix4d matrix(Matrix4d into) {
    Vector3dc pivot = pivot();
    // Read from right to left on a point, this subtracts the pivot, rotates, then adds the
    // position, matching toWorld.
    return into.identity().translate(position()).rotate(rotation()).translate(-pivot.x(), -pivot.y(), -pivot.z());
  }

  /**
   * The world box around a zone box.
   */
  default AABB boxToWorld(AABB box) {
    // The box around the turned corners, so a rotated pod gives a larger box than its zone box.
    return new Bounds(box).toWorld(this).aabb();
  }

  /**
   * The zone box around a world box.
   */
  default AABB boxToZone(AABB box) {
    return new Bounds(box).toZone(this).aabb();
  }
}
