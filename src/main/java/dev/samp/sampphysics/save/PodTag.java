/*
 * Converts pod data to and from NBT, using the string constants as compound keys. UUIDs are stored
 * as four-int arrays, high word first: ints writes them and uuid reads them back, and id and ids
 * use uuid. Doubles are stored as lists of DoubleTag. Each reader accepts missing or malformed
 * entries and gives a default instead of failing: a zero cell, a null id, a skipped list entry or
 * 0.0.
 */
package dev.samp.sampphysics.save;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

/**
 * Shared NBT shapes for pod payloads and lightweight zone entries.
 */
public final class PodTag {
	public static final String FORMAT = "format";
	public static final String ID = "id";
	public static final String POSE = "pose";
	public static final String AT = "at";
	public static final String TURN = "turn";
	public static final String PIVOT = "pivot";
	public static final String BOX = "box";
	public static final String SPEED = "speed";
	public static final String SPIN = "spin";
	public static final String NAME = "name";
	public static final String LOADS_WITH = "loads_with";
	public static final String MOD_DATA = "mod_data";
	public static final String ZONE = "zone";
	public static final String CELL = "cell";
	public static final String SIZE = "size";
	public static final String BIOME = "biome";
	public static final String CHUNKS = "chunks";

	private PodTag() {
	}

	/**
	 * Reads the two-int cell under the zone compound. If the zone or cell is missing, or the array
	 * does not hold exactly two ints, it returns a new {0, 0}.
	 */
	public static int[] cellOf(CompoundTag pod) {
		int[] cell = pod.getCompoundOrEmpty(ZONE).getIntArray(CELL).orElse(null);
		return cell == null || cell.length != 2 ? new int[2] : cell;
	}

	/**
	 * Returns null when the key is absent or its array does not hold exactly four ints.
	 */
	@Nullable
	public static UUID id(CompoundTag tag, String key) {
		int[] bits = tag.getIntArray(key).orElse(null);
		return bits == null || bits.length != 4 ? null : uuid(bits);
	}

	/**
	 * Skips any entry that is not a four-int array, so the result can be shorter than the list.
	 */
	public static List<UUID> ids(ListTag tags) {
		List<UUID> out = new ArrayList<>(tags.size());
		for (int i = 0; i < tags.size(); i++) {
			int[] bits = tags.getIntArray(i).orElse(null);
			if (bits != null && bits.length == 4) {
				out.add(uuid(bits));
			}
		}
		return out;
	}

	public static ListTag ids(Collection<UUID> ids) {
		ListTag out = new ListTag();
		for (UUID id : ids) {
			out.add(ints(id));
		}
		return out;
	}

	/**
	 * Splits each 64-bit half into its high and low int, so the array is most-high, most-low,
	 * least-high, least-low.
	 */
	public static IntArrayTag ints(UUID id) {
		long most = id.getMostSignificantBits();
		long least = id.getLeastSignificantBits();
		return new IntArrayTag(new int[] {
				(int) (most >> 32), (int) most, (int) (least >> 32), (int) least
		});
	}

	public static ListTag numbers(double... values) {
		ListTag out = new ListTag();
		for (double value : values) {
			out.add(DoubleTag.valueOf(value));
		}
		return out;
	}

	/**
	 * Always returns count values: with a two-entry list and count 3, the result is {a, b, 0.0}.
	 */
	public static double[] numbers(CompoundTag tag, String key, int count) {
		ListTag list = tag.getListOrEmpty(key);
		double[] out = new double[count];
		for (int i = 0; i < count; i++) {
			out[i] = list.getDoubleOr(i, 0.0);
		}
		return out;
	}

	public static UUID uuid(int[] bits) {
		// The mask stops sign extension of the low int: without it, a bits[1] of -1 would set all
		// 64 bits and erase the high word.
		long most = (((long) bits[0]) << 32) | (bits[1] & 0xFFFFFFFFL);
		long least = (((long) bits[2]) << 32) | (bits[3] & 0xFFFFFFFFL);
		return new UUID(most, least);
	}
}
