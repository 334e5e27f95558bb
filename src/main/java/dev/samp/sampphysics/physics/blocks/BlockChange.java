package dev.samp.sampphysics.physics.blocks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.samp.sampphysics.api.BlockRules;
import dev.samp.sampphysics.physics.floating.FloatingBlock;
import dev.samp.sampphysics.physics.floating.FloatingFile;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What one block's entry changes about it. Each value is optional: absent means unchanged.
 *
 * @param weight
 * 		Weight.
 * @param fill
 * 		Fill.
 * @param bounce
 * 		Bounce.
 * @param grip
 * 		Grip.
 * @param shatters
 * 		Whether it shatters.
 * @param floatsAs
 * 		The floating material it counts as.
 * @param floatShare
 * 		Its share of that material.
 */
public record BlockChange(Optional<Double> weight, Optional<Double> fill, Optional<Double> bounce,
		Optional<Double> grip, Optional<Boolean> shatters, Optional<Identifier> floatsAs,
		Optional<Double> floatShare) {

	/**
	 * No change at all.
	 */
	public static final BlockChange NONE = new BlockChange(Optional.empty(), Optional.empty(), Optional.empty(),
			Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());

	/**
	 * Field names are weight, fill, bounce, grip, shatters, floats_as and float_share. A missing
	 * field decodes to empty.
	 */
	public static final Codec<BlockChange> CODEC = RecordCodecBuilder.create(
			change -> change.group(Codec.DOUBLE.optionalFieldOf("weight")
							.forGetter(BlockChange::weight),
					Codec.DOUBLE.optionalFieldOf("fill").forGetter(BlockChange::fill),
					Codec.DOUBLE.optionalFieldOf("bounce").forGetter(BlockChange::bounce),
					Codec.DOUBLE.optionalFieldOf("grip").forGetter(BlockChange::grip),
					Codec.BOOL
							.optionalFieldOf("shatters").forGetter(BlockChange::shatters),
					Identifier.CODEC.optionalFieldOf("floats_as").forGetter(BlockChange::floatsAs),
					Codec.DOUBLE
							.optionalFieldOf("float_share").forGetter(BlockChange::floatShare))
					.apply(change, BlockChange::new));

	/**
	 * {@link #within} on every numeric value.
	 *
	 * @param block
	 * 		The block, named in any problem.
	 * @param problems
	 * 		Collected in.
	 */
	public BlockChange bounded(Identifier block, List<String> problems) {
		// shatters and floatsAs are not numeric, so they pass through unclamped.
		return new BlockChange(within(block, BlockRules.Value.WEIGHT, this.weight, problems),
				within(block, BlockRules.Value.FILL, this.fill, problems),
				within(block, BlockRules.Value.BOUNCE, this.bounce, problems),
				within(block, BlockRules.Value.GRIP, this.grip, problems), this.shatters, this.floatsAs,
				within(block, BlockRules.Value.FLOAT_SHARE, this.floatShare, problems));
	}

	/**
	 * Whether it is filled.
	 */
	public boolean has(BlockRules.Value which) {
		// The switch has no default, so a new Value constant will not compile until it is covered
		// here.
		return switch (which) {
			case WEIGHT -> this.weight.isPresent();
			case FILL -> this.fill.isPresent();
			case BOUNCE -> this.bounce.isPresent();
			case GRIP -> this.grip.isPresent();
			case SHATTERS -> this.shatters.isPresent();
			case FLOATS_AS -> this.floatsAs.isPresent();
			case FLOAT_SHARE -> this.floatShare.isPresent();
		};
	}

	public boolean isEmpty() {
		// Record equality compares each Optional. Any present value, even zero, makes it
		// non-empty.
		return equals(NONE);
	}

	/**
	 * This, with one value changed.
	 *
	 * @param amount
	 * 		Null takes it away.
	 */
	public BlockChange with(BlockRules.Value which, Object amount) {
		// amount is cast to the type of the chosen value. A wrong type throws ClassCastException,
		// and null takes the value away.
		return new BlockChange(
				which == BlockRules.Value.WEIGHT ?
						Optional.ofNullable((Double) amount) :
						this.weight,
				which == BlockRules.Value.FILL ? Optional.ofNullable((Double) amount) : this.fill,
				which == BlockRules.Value.BOUNCE ? Optional.ofNullable((Double) amount) : this.bounce,
				which == BlockRules.Value.GRIP ? Optional.ofNullable((Double) amount) : this.grip,
				which == BlockRules.Value.SHATTERS ? Optional.ofNullable((Boolean) amount) : this.shatters,
				which == BlockRules.Value.FLOATS_AS ? Optional.ofNullable((Identifier) amount) : this.floatsAs,
				which == BlockRules.Value.FLOAT_SHARE ? Optional.ofNullable((Double) amount) : this.floatShare);
	}

	/**
	 * This change written onto one state's draft. Weight, fill and float share count twice for a
	 * double slab.
	 *
	 * @param to
	 * 		The draft to write onto.
	 * @param materials
	 * 		What a floats_as names.
	 * @param unknown
	 * 		Handed a floats_as material that is not in {@code materials}; the floating part is then left
	 * 		alone.
	 */
	void writeInto(BlockState state, BlockTable.Draft to, Map<Identifier, FloatingFile.Named> materials,
			Consumer<Identifier> unknown) {
		// 2 when ValueFile.has matches type "double", otherwise 1. Only weight, fill and float
		// share use it.
		double doubled = ValueFile.has(state, "type", "double") ? 2 : 1;

		this.weight.ifPresent(value -> to.weight = value * doubled);
		this.fill.ifPresent(value -> to.fill = value * doubled);
		this.bounce.ifPresent(value -> to.bounce = value);
		this.grip.ifPresent(value -> to.grip = value);
		this.shatters.ifPresent(value -> to.shatters = value);

		var material = to.floating == null ? null : to.floating.by();

		if (this.floatsAs.isPresent()) {
			material = materials.get(this.floatsAs.get());

			// An unknown material is reported and the floating part is left alone. Values written
			// above stay written.
			if (material == null) {
				unknown.accept(this.floatsAs.get());
				return;
			}
		}

		// Without a material from this change or the draft, a float_share alone does nothing.
		if (material == null) return;

		// An explicit share is scaled, so 0.25 on a double slab becomes 0.5. A new floats_as
		// without a share gets 1, or 2 for a double slab. Otherwise the draft's share stays.
		double share = this.floatShare.map(value -> value * doubled)
				.orElse(this.floatsAs.isPresent() ? doubled : to.floating.share());

		// A share of 0 removes the floating part.
		to.floating = share == 0 ? null : new FloatingBlock(material, share);
	}

	/**
	 * A value pulled into the range its kind allows, noting every change. A non-finite value is
	 * left out instead.
	 */
	private static Optional<Double> within(Identifier block, BlockRules.Value value, Optional<Double> amount,
			List<String> problems) {
		// An absent value, or one the kind allows, passes with no problem noted.
		if (amount.isEmpty() || value.allows(amount.get())) return amount;

		double kept = amount.get();

		// NaN cannot be clamped, because Math.max and Math.min would keep it. So a non-finite
		// value is dropped.
		if (!Double.isFinite(kept)) {
			problems.add(block + " " + value.key() + " " + kept + " left out");
			return Optional.empty();
		}

		// A value below lowest becomes lowest, and one above highest becomes highest. The note
		// records both numbers.
		double clamped = Math.max(value.lowest(), Math.min(value.highest(), kept));

		problems.add(block + " " + value.key() + " " + kept + " taken as " + clamped);
		return Optional.of(clamped);
	}

}
