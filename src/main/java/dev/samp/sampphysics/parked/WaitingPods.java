package dev.samp.sampphysics.parked;

import dev.samp.sampphysics.save.PodRecord;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Every waiting chunk of a level, with an index from held record ids to their chunk.
 */
final class WaitingPods {

	/**
	 * Waiting chunks by key.
	 */
	private final Long2ObjectMap<WaitingChunk> chunks = new Long2ObjectOpenHashMap<>();

	/**
	 * Held record ids back to their waiter.
	 */
	private final Object2ObjectOpenHashMap<UUID, Waiter> byId = new Object2ObjectOpenHashMap<>();

	/**
	 * Records collected by {@link #releaseReady}, reused between calls.
	 */
	private final Object2ObjectOpenHashMap<UUID, PodRecord> released = new Object2ObjectOpenHashMap<>();

	/**
	 * A held record and the chunk holding it.
	 */
	private record Waiter(PodRecord record, WaitingChunk chunk) {
	}

	/**
	 * @param key
	 * 		The chunk's key.
	 *
	 * @return The waiting chunk at that key, or null.
	 */
	@Nullable
	WaitingChunk chunk(long key) {
		return this.chunks.get(key);
	}

	/**
	 * @param id
	 * 		The held record's id.
	 *
	 * @return The chunk holding it, or null.
	 */
	@Nullable
	WaitingChunk chunkOf(UUID id) {
		Waiter waiter = this.byId.get(id);

		return waiter == null ? null : waiter.chunk();
	}

	Collection<WaitingChunk> chunks() {
		return this.chunks.values();
	}

	/**
	 * @param id
	 * 		The held record's id.
	 */
	void forget(UUID id) {
		// Only the id lookup goes. The record stays in its chunk's held list.
		this.byId.remove(id);
	}

	/**
	 * Hold a record in a chunk and index it by its id.
	 *
	 * @param into
	 * 		The chunk to hold it in.
	 * @param record
	 * 		The record to hold.
	 */
	void hold(WaitingChunk into, PodRecord record) {
		// The chunk holds the record first, so the index never names a record the chunk refused by
		// throwing. Holding an id again points the index at the new chunk.
		into.hold(record);
		this.byId.put(record.id(), new Waiter(record, into));
	}

	/**
	 * @param id
	 * 		The record's id.
	 *
	 * @return Whether the record is held here.
	 */
	boolean holds(UUID id) {
		return this.byId.containsKey(id);
	}

	boolean isEmpty() {
		return this.chunks.isEmpty();
	}

	/**
	 * Forget a chunk and remove its held records from the index.
	 *
	 * @param key
	 * 		The chunk's key.
	 */
	void leave(long key) {
		WaitingChunk gone = this.chunks.remove(key);

		if (gone != null) {
			// Only records the chunk still lists are unindexed. Ids already forgotten are skipped
			// harmlessly.
			for (PodRecord record : gone.held()) {
				this.byId.remove(record.id());
			}
		}
	}

	/**
	 * Open a new waiting chunk at a key, replacing any there.
	 *
	 * @param key
	 * 		The chunk's key.
	 */
	WaitingChunk open(long key) {
		WaitingChunk made = new WaitingChunk(key);

		// Any chunk already at this key is dropped from the map as it stands.
		this.chunks.put(key, made);
		return made;
	}

	/**
	 * @param id
	 * 		The held record's id.
	 *
	 * @return It, or null.
	 */
	@Nullable
	PodRecord record(UUID id) {
		Waiter waiter = this.byId.get(id);

		return waiter == null ? null : waiter.record();
	}

	/**
	 * Collect the ready records of every chunk not in {@code notNow}. If a chunk throws, every record
	 * collected so far is held again in its indexed chunk and the error is rethrown.
	 *
	 * @param level
	 * 		The level the records are released into.
	 * @param notNow
	 * 		Keys of chunks to skip.
	 */
	List<PodRecord> releaseReady(ServerLevel level, LongSet notNow) {
		this.released.clear();

		try {
			for (WaitingChunk waiting : this.chunks.values()) {
				// Skipped chunks keep their records for a later call. Records are keyed by id, so
				// an id released twice is returned once.
				if (!notNow.contains(waiting.chunk)) waiting.releaseReady(level, this.released);
			}
		} catch (RuntimeException | Error thrown) {
			// Each record goes back to the chunk the index names now. A record whose id is no
			// longer indexed is not put back.
			for (PodRecord back : this.released.values()) {
				Waiter known = this.byId.get(back.id());

				if (known != null) known.chunk().hold(back);
			}

			this.released.clear();
			throw thrown;
		}

		// An idle call allocates nothing. The empty list cannot be changed.
		if (this.released.isEmpty()) return List.of();

		// The list is a copy because released is cleared and reused.
		List<PodRecord> out = new ObjectArrayList<>(this.released.values());

		this.released.clear();
		// clear keeps the grown table; trim shrinks it back.
		this.released.trim(16);
		return out;
	}

}
