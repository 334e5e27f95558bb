/*
 * Gives one holder of reusable mutable objects: every field is final, so the references never
 * change, but their contents are overwritten on each use, so a value read from a field is only
 * good until the next write to that field.
 */
package dev.samp.sampphysics.geometry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Preallocated vectors, bounds and poses that are reused instead of allocated for each use.
 * Every field is mutable scratch space, so an instance is not safe to share across threads.
 */
public class ScratchVectors {

	/**
	 * A slab covering only the top sixteenth of a unit cell, from y = 15/16 up to 1, across the
	 * full width in x and z.
	 */
	public final VoxelShape SCAFFOLD_TOP_SHAPE = Shapes.create(new AABB(0.0D, 15.0D / 16.0D, 0.0D, 1.0D, 1.0D, 1.0D));
	/**
	 * Each slot holds its own Vector3d from newVectors, so writing one slot never changes another;
	 * the lengths stay fixed at 8, 8 and 15.
	 */
	public final Vector3d[] oneSide = newVectors(8), otherSide = newVectors(8), testAxes = newVectors(15);
	/**
	 * Typed as the read-only Vector3dc, so code reaching it through this field cannot change it; a
	 * new Vector3d starts at the origin.
	 */
	public final Vector3dc zero = new Vector3d();

	public final Vector2d spreadA = new Vector2d(), spreadB = new Vector2d();

	public final Vector3d towardFirst = new Vector3d(), fromSecond = new Vector3d();
	public final Vector3d firstRight = new Vector3d(), firstUp = new Vector3d(), firstForward = new Vector3d();
	public final Vector3d secondRight = new Vector3d(), secondUp = new Vector3d(), secondForward = new Vector3d();

	public final Vector3d spareCorner1 = new Vector3d(), spareCorner2 = new Vector3d(), spareCorner3 = new Vector3d(), spareCorner4 = new Vector3d(), spareCorner5 = new Vector3d(), spareCorner6 = new Vector3d();
	/**
	 * Protected, so only subclasses and this package can reach these two.
	 */
	protected final Vector3d spareLow = new Vector3d(), spareHigh = new Vector3d();

	public final Bounds motionBounds = new Bounds(), sweepCopy = new Bounds(), lookupBounds = new Bounds(), localSpaceBox = new Bounds(), localSpaceBoxAfter = new Bounds();
	public final BlockPos.MutableBlockPos lowBlock = new BlockPos.MutableBlockPos(), highBlock = new BlockPos.MutableBlockPos();
	/**
	 * A new Pose starts at zero position, identity rotation and zero pivot.
	 */
	public final Pose previousPose = new Pose(), stepStartPose = new Pose(), stepPose = new Pose();
	public final Matrix4d poseMatrix = new Matrix4d();
	public final Vector3d entityMotion = new Vector3d(), carryMotion = new Vector3d(), boxMiddleSpot = new Vector3d();
	public final Vector3d entitySpot = new Vector3d(), entityUpward = new Vector3d();
	public final Quaterniond entityBoxAttitude = new Quaterniond(), entityOwnAttitude = new Quaterniond();
	public final Vector3d feetBelow = new Vector3d(), middleToFeet = new Vector3d(), trackedFeet = new Vector3d();
	public final Vector3d currentPush = new Vector3d(), deepestPush = new Vector3d(), pushUnit = new Vector3d(), pushLocal = new Vector3d(), center = new Vector3d();
	public final Vector3d entityVelocity = new Vector3d();
	public final BlockPos.MutableBlockPos deepestBlock = new BlockPos.MutableBlockPos(), blockBehind = new BlockPos.MutableBlockPos();
	public final Bounds deepestBox = new Bounds(), boxBehind = new Bounds(), flatDeepest = new Bounds(), flatBehind = new Bounds(), overlapBox = new Bounds();
	public final Vector3d raisedMiddle = new Vector3d();

	public final Vector3d lastStepPush = new Vector3d();

	/**
	 * Fills every slot with a separate new vector at the origin; a count of zero gives an empty
	 * array.
	 */
	private static Vector3d[] newVectors(final int count) {
		final Vector3d[] vectors = new Vector3d[count];
		for (int i = 0; i < count; i++) vectors[i] = new Vector3d();

		return vectors;
	}
}
