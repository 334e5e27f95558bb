package dev.samp.sampphysics.physics.blocks;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.BlockRules;
import dev.samp.sampphysics.api.FloatingMaterial;
import dev.samp.sampphysics.physics.floating.FloatingBlock;
import dev.samp.sampphysics.physics.floating.FloatingFile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Data-driven block parameters, read from three data folders (block values, materials and floating
 * materials), together with changes made from code and the world's own block changes.
 */
public final class BlockData {

	/**
	 * The block value files.
	 */
	public static final Folder<ValueFile> VALUES = new Folder<>("sampphysics/block_values", ValueFile.CODEC);

	/**
	 * The material files.
	 */
	public static final Folder<MaterialFile> MATERIALS =
			new Folder<>("sampphysics/materials", MaterialFile.CODEC);

	/**
	 * The floating material files.
	 */
	public static final Folder<FloatingFile> FLOATING =
			new Folder<>("sampphysics/floating", FloatingFile.CODEC);

	public static final Identifier VALUES_ID = Engine.idOf("block_values");

	public static final Identifier MATERIALS_ID = Engine.idOf("materials");

	public static final Identifier FLOATING_ID = Engine.idOf("floating");

	/**
	 * Block changes set from code.
	 */
	private static final Map<Identifier, BlockChange> FROM_CODE = new ConcurrentHashMap<>();

	/**
	 * Kept apart from the FLOATING files so a reload does not wipe them. floatingMaterials and
	 * rebuild merge the two.
	 */
	private static final Map<Identifier, FloatingFile> MATERIALS_FROM_CODE = new ConcurrentHashMap<>();

	/**
	 * The world's block changes.
	 */
	private static volatile Map<Identifier, BlockChange> world = Map.of();

	private BlockData() {
	}

	/**
	 * Register a floating material from code.
	 */
	public static void addMaterialFromCode(Identifier id, FloatingMaterial material) {
		// The file is built with empty maps and two Resist values, calm first and then moving. A
		// second call with the same id replaces the first.
		MATERIALS_FROM_CODE.put(id, new FloatingFile(Map.of(), Map.of(),
				new FloatingFile.Rise(material.risePerBlock(), material.onlyToBalance()),
				material.fadesWithHeight(),
				new FloatingFile.AirHold(material.airFollowsPull(), material.calmBelow(),
						new FloatingFile.Resist(material.calmAlongPull(), material.calmAcrossPull()),
						new FloatingFile.Resist(material.movingAlongPull(), material.movingAcrossPull()))));
	}

	/**
	 * Every floating material, from files and from code, sorted.
	 */
	public static Set<Identifier> floatingMaterials() {
		// The TreeSet sorts the ids and merges an id found in both sources.
		Set<Identifier> names = new TreeSet<>(FLOATING.read.keySet());

		names.addAll(MATERIALS_FROM_CODE.keySet());
		return names;
	}

	/**
	 * How many kinds of value there are: the value file's keys and the floating block's parts.
	 */
	public static int valueKinds() {
		// Counted by reflection, so adding a component to FloatingBlock raises the count.
		return ValueFile.valueKeys() + FloatingBlock.class.getRecordComponents().length;
	}

	/**
	 * All the data files at once.
	 *
	 * @param values
	 * 		The block value files.
	 * @param materials
	 * 		The material files.
	 * @param floating
	 * 		The floating files.
	 * @param world
	 * 		The world's block changes.
	 */
	public record Files(Map<Identifier, ValueFile> values, Map<Identifier, MaterialFile> materials,
						Map<Identifier, FloatingFile> floating, Map<Identifier, BlockChange> world) {

		/**
		 * All four maps are required fields. A missing one fails the whole decode.
		 */
		public static final Codec<Files> CODEC = RecordCodecBuilder.create(files -> files.group(
				Codec.unboundedMap(Identifier.CODEC, ValueFile.CODEC)
						.fieldOf("values").forGetter(Files::values),
				Codec.unboundedMap(Identifier.CODEC, MaterialFile.CODEC)
						.fieldOf("materials").forGetter(Files::materials),
				Codec.unboundedMap(Identifier.CODEC, FloatingFile.CODEC)
						.fieldOf("floating").forGetter(Files::floating),
				Codec.unboundedMap(Identifier.CODEC, BlockChange.CODEC)
						.fieldOf("world").forGetter(Files::world)).apply(files, Files::new));

	}

	/**
	 * One data folder: parses its JSON files and holds what they say.
	 */
	public static final class Folder<T> extends SimpleJsonResourceReloadListener<JsonElement> {

		private final String folder;

		private final Codec<T> codec;

		/**
		 * What the last reload read. Replaced whole, never edited.
		 */
		private volatile Map<Identifier, T> read = Map.of();

		Folder(String folder, Codec<T> codec) {
			// Reads every .json under the folder in each namespace's data. The path becomes the
			// id.
			super(ExtraCodecs.JSON, FileToIdConverter.json(folder));
			this.folder = folder;
			this.codec = codec;
		}

		@Override
		protected void apply(Map<Identifier, JsonElement> files, ResourceManager resources,
							 ProfilerFiller profiler) {
			// A file that does not parse is logged and left out.
			Map<Identifier, T> read = new HashMap<>();

			files.forEach((file, json) -> {
				DataResult<T> parsed = this.codec.parse(JsonOps.INSTANCE, json);

				// An error result never reaches ifSuccess, so a bad file is absent from read, not
				// partly read.
				parsed.ifError(problem -> Engine.LOGGER.error("The {} file {} could not be read: {}",
						this.folder, file, problem.message()));

				parsed.ifSuccess(value -> read.put(file, value));
			});

			// Swapped in as one whole map.
			this.read = Map.copyOf(read);
		}

	}

	/**
	 * The data files as they are now.
	 */
	public static Files now() {
		// Captures the four current immutable maps. Later replacements do not change the returned
		// Files.
		return new Files(VALUES.read, MATERIALS.read, FLOATING.read, world);
	}

	/**
	 * Rebuild the block table from the files and the changes from code.
	 */
	public static void rebuild() {
		// The code maps are copied so a setFromCode during the rebuild cannot change its input.
		BlockTable.rebuild(now(), Map.copyOf(FROM_CODE), Map.copyOf(MATERIALS_FROM_CODE));
	}

	/**
	 * Set one value of a block from code.
	 */
	public static void setFromCode(Identifier id, BlockRules.Value value, Object amount) {
		// The first value for an id starts from NONE, and later ones fold onto the existing
		// change. Taking every value away leaves an empty entry in place.
		FROM_CODE.merge(id, BlockChange.NONE.with(value, amount), (base, unused) -> base.with(value, amount));
		WorldChanges.codeChanged();
	}

	/**
	 * Take the server's files, replacing whatever is here, and rebuild.
	 */
	public static void takeFromServer(Files files) {
		// All four maps are replaced before one rebuild. Changes from code are kept.
		VALUES.read = Map.copyOf(files.values());
		MATERIALS.read = Map.copyOf(files.materials());
		FLOATING.read = Map.copyOf(files.floating());
		world = Map.copyOf(files.world());
		rebuild();
	}

	/**
	 * Take the server's world block changes, replacing whatever is here, and rebuild.
	 */
	public static void takeWorldFromServer(Map<Identifier, BlockChange> rows) {
		world = Map.copyOf(rows);
		rebuild();
	}

	/**
	 * Replace the world's block changes without rebuilding.
	 */
	static void useWorld(Map<Identifier, BlockChange> restored) {
		// The new map takes no effect in the block table until rebuild() runs.
		world = Map.copyOf(restored);
	}

	/**
	 * The world's block changes.
	 */
	static Map<Identifier, BlockChange> world() {
		return world;
	}

}
