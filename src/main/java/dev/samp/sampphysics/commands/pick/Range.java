/*
 * Wraps Minecraft's MinMaxBounds.Doubles for the distance, mass and speed options.
 */
package dev.samp.sampphysics.commands.pick;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.advancements.criterion.MinMaxBounds;

/** A number or range of numbers, written the way Minecraft writes them. */
record Range(MinMaxBounds.Doubles bounds) {
	boolean belowZero() {
		return this.bounds.bounds().min().filter(min -> min < 0D).isPresent()
				|| this.bounds.bounds().max().filter(max -> max < 0D).isPresent();
	}

	boolean holds(double value, boolean squared) {
		// matchesSqr compares a squared value with the squared bounds, so distance=2..3 holds
		// squared distance 5 because 4 ≤ 5 ≤ 9.
		return squared ? this.bounds.matchesSqr(value) : this.bounds.matches(value);
	}

	static Range read(StringReader input) throws CommandSyntaxException {
		return new Range(MinMaxBounds.Doubles.fromReader(input));
	}
}
