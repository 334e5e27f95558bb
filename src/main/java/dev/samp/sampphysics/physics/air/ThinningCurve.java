package dev.samp.sampphysics.physics.air;

import java.util.Arrays;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

final class ThinningCurve {

	// Exponential falloff rate of air thickness per block above sea level.
	private static final double FALLOFF = -0.004;

	// The thickest air the curve reaches.
	private static final double THICKEST = 1.5f;

	// Height between sample points.
	private static final double STEP = 200.0;

	// Height below the top over which the air fades to zero.
	private static final double FADE = 40.0;

	private final double[] heights;

	private final double[] values;

	private final double[] slopes;

	private ThinningCurve(double[] heights, double[] values, double[] slopes) {
		this.heights = heights;
		this.values = values;
		this.slopes = slopes;
	}

	double at(double y) {
		// Finds the first sample strictly above y. A y equal to a sample falls into the span that
		// starts there.
		int upper = 0;

		while (upper < this.heights.length && !(y < this.heights[upper])) upper++;

		// Below the lowest sample the curve stays flat at its thickest value.
		if (upper == 0) return this.values[0];

		// At or above the top sample the result is its value, which of() always sets to 0.
		if (upper == this.heights.length) return this.values[this.values.length - 1];

		int lower = upper - 1;
		double span = this.heights[upper] - this.heights[lower];
		// Cubic Hermite interpolation between the two samples, in units of the span.
		double u = (y - this.heights[lower]) / span;
		// With v0 and v1 the end values and slopes scaled by span, the curve is a*u^3 + b*u^2 +
		// c*u + v0. It meets v1 at u = 1.
		double a = span * (this.slopes[lower] + this.slopes[upper]) - 2 * (this.values[upper] - this.values[lower]);
		double b = 3 * (this.values[upper] - this.values[lower]) - span * (2 * this.slopes[lower] + this.slopes[upper]);
		double c = span * this.slopes[lower];

		// Never negative.
		return Math.max(((a * u + b) * u + c) * u + this.values[lower], 0.0);
	}

	static ThinningCurve forLevel(Level level) {
		DimensionType dimension = level.dimensionType();

		return of(level.getSeaLevel(), dimension.minY(), dimension.logicalHeight());
	}

	// Samples the exponential curve every STEP blocks from where it reaches THICKEST (or the bottom),
	// adding points exactly at sea level and where the fade starts, and ends with zero at the top.
	static ThinningCurve of(double seaLevel, double minY, double height) {
		double ceiling = minY + height;
		// This is where exp(FALLOFF * (y - sea)) reaches 1.5. For sea level 63 that is 63 -
		// ln(1.5)/0.004, about -38.4.
		double thickenTo = seaLevel + Math.log(THICKEST) / FALLOFF;
		double floor = Math.max(minY, thickenTo);
		double fadeFrom = ceiling - FADE;

		double[] heights = new double[8];
		double[] values = new double[8];
		double[] slopes = new double[8];
		int count = 0;
		double y = floor;

		while (true) {
			// Keeps room for this sample plus the ceiling sample added after the loop. count is 7
			// here or more, so doubling never gives 0.
			if (count + 1 >= heights.length) {
				int doubled = count * 2;
				heights = Arrays.copyOf(heights, doubled);
				values = Arrays.copyOf(values, doubled);
				slopes = Arrays.copyOf(slopes, doubled);
			}

			double density = Math.exp(FALLOFF * (y - seaLevel));

			heights[count] = y;
			values[count] = density;
			slopes[count] = density * FALLOFF;
			count++;

			// For sea 63, minY -64 and height 384, the samples fall at -38.4, 63, 263, 280 and
			// 320. The loop ends after sampling at or above fadeFrom.
			if (y < seaLevel && y + STEP >= seaLevel) //
				y = seaLevel;
			else if (y < fadeFrom && y + STEP >= fadeFrom) //
				y = fadeFrom;
			else if (y < fadeFrom) //
				y += STEP;
			else break;
		}

		heights[count] = ceiling;
		values[count] = 0;
		// The last loop sample sits at fadeFrom, so the divisor is FADE. A density of 0.5 there
		// gives a slope of -0.025.
		slopes[count] = -2.0 * values[count - 1] / (ceiling - fadeFrom);
		count++;

		return new ThinningCurve(Arrays.copyOf(heights, count), Arrays.copyOf(values, count), Arrays.copyOf(slopes, count));
	}

}
