package dev.samp.sampphysics.riders.drawing;

import net.minecraft.core.Direction;

import org.joml.Vector3d;

/** The four corners of a quad laid against a face of a box, pushed slightly out so it doesn't fight
 *  that face. For faces on the negative side of an axis the corner order is reversed. */
public final class ShadowFaces {
	// Scales the half size so the quad sits just outside the face instead of flush with it.
	private static final double OUTSET = 1.01;

	/**
	 * Static helpers only; never instantiated.
	 */
	private ShadowFaces() {}

	/** The quad lying on {@code face} of a box centred at x,y,z with the given half sizes. */
	public static Vector3d[] faceQuad(Direction face, double x, double y, double z, double halfX, double halfY, double halfZ) {
		Vector3d[] corners = new Vector3d[4];
		switch (face.getAxis()) {
			case Y -> {
				// Only the offset along the face's own axis is scaled by OUTSET. For example,
				// halfY 0.5 puts the quad 0.505 from the centre, while X and Z keep their plain
				// half sizes.
				double faceY = y + face.getStepY() * OUTSET * halfY;
				corners[0] = new Vector3d(x - halfX, faceY, z + halfZ);
				corners[1] = new Vector3d(x + halfX, faceY, z + halfZ);
				corners[2] = new Vector3d(x + halfX, faceY, z - halfZ);
				corners[3] = new Vector3d(x - halfX, faceY, z - halfZ);
			}
			case X -> {
				double faceX = x + face.getStepX() * OUTSET * halfX;
				corners[0] = new Vector3d(faceX, y + halfY, z + halfZ);
				corners[1] = new Vector3d(faceX, y - halfY, z + halfZ);
				corners[2] = new Vector3d(faceX, y - halfY, z - halfZ);
				corners[3] = new Vector3d(faceX, y + halfY, z - halfZ);
			}
			case Z -> {
				double faceZ = z + face.getStepZ() * OUTSET * halfZ;
				corners[0] = new Vector3d(x + halfX, y + halfY, faceZ);
				corners[1] = new Vector3d(x - halfX, y + halfY, faceZ);
				corners[2] = new Vector3d(x - halfX, y - halfY, faceZ);
				corners[3] = new Vector3d(x + halfX, y - halfY, faceZ);
			}
		}
		// Reversing the order flips the quad's winding for the negative face of each axis.
		if (face.getAxisDirection() == Direction.AxisDirection.NEGATIVE)
			return new Vector3d[] {corners[3], corners[2], corners[1], corners[0]};
		return corners;
	}
}
