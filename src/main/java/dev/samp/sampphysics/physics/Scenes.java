package dev.samp.sampphysics.physics;

import dev.samp.sampphysics.bridge.LibraryFile;
import dev.samp.sampphysics.physics.library.LibraryScene;
import dev.samp.sampphysics.physics.still.StillScene;

import net.minecraft.server.level.ServerLevel;

/**
 * Chooses which Scene kind a level gets.
 */
public final class Scenes {

	private Scenes() {
	}

	/**
	 * A level's scene: the solver when it is in use, otherwise a still scene.
	 *
	 * @param level
	 * 		Whose.
	 */
	public static Scene forLevel(ServerLevel level) {
		// A new scene is made on every call. It is never cached here.
		return libraryInUse() ? new LibraryScene(level) : new StillScene();
	}

	/**
	 * Whether the solver is in use: its library is available and the {@code sampphysics.physics}
	 * property, "solver" by default, says so.
	 */
	public static boolean libraryInUse() {
		// An unset property counts as "solver", and case is ignored. Any other value, or a missing
		// library, gives the still scene.
		return LibraryFile.available() && "solver".equalsIgnoreCase(System.getProperty("sampphysics.physics", "solver"));
	}

	/**
	 * The name of the scene kind in use.
	 */
	public static String nameInUse() {
		return libraryInUse() ? "solver" : "still";
	}

}
