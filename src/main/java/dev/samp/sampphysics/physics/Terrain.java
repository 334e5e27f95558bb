package dev.samp.sampphysics.physics;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * How block sections and block changes reach a scene.
 */
public interface Terrain {

	/**
	 * Ignores every call and keeps no blocks. It serves as a terrain with nothing in it.
	 */
	Terrain NONE = new Terrain() {

		@Override
		public void blockChanged(SectionPos section, int x, int y, int z, BlockState now) {
		}

		@Override
		public void drop(int x, int y, int z) {
		}

		@Override
		public void forgetCachedChunk() {
		}

		@Override
		public void load(LevelChunkSection blocks, int x, int y, int z, boolean ownedByPod) {
		}

		@Override
		public void valuesChanged() {
		}

	};

	/**
	 * A block in a section changed.
	 */
	void blockChanged(SectionPos section, int x, int y, int z, BlockState now);

	/**
	 * Drop a section.
	 */
	void drop(int x, int y, int z);

	/**
	 * Forget any cached chunk.
	 */
	void forgetCachedChunk();

	/**
	 * Load a section.
	 */
	void load(LevelChunkSection blocks, int x, int y, int z, boolean ownedByPod);

	/**
	 * Block values changed.
	 */
	void valuesChanged();

}
