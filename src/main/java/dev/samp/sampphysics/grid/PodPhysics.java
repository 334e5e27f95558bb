package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.api.Link;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.api.Solver;
import dev.samp.sampphysics.client.ServerToastExtra;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.parked.ChunkKeeper;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.physics.Scene;
import dev.samp.sampphysics.physics.Scenes;
import dev.samp.sampphysics.physics.SolverTuning;
import dev.samp.sampphysics.physics.air.Air;
import dev.samp.sampphysics.physics.joints.JointPlan;
import dev.samp.sampphysics.physics.still.StillScene;
import dev.samp.sampphysics.pod.ActingBlockEntity;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.pod.weight.Reweigh;
import dev.samp.sampphysics.riders.PunchTimer;
import dev.samp.sampphysics.world.Where;
import dev.samp.sampphysics.zone.HiddenChunkHolder;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The physics the pods on one server level obey.
 */
public class PodPhysics implements Solver {
	/// How many seconds a tick contains.
	static final double TICK_SECONDS = 0.05;

	private final ServerLevel level;
	/// The scene this runs on.
	private final Scene scene;
	/// The solver tuning, read from the settings once on construction.
	private final SolverTuning tuning;
	/// How we handle blocks in pod zones.
	private final ChunkKeeper keeper;
	/// The punch timer, ticked once per server tick.
	private final PunchTimer punchTimer;
	/// The loop that runs the physics steps of each tick.
	private final StepLoop loop;
	/// Reused by pullPose to avoid allocating a pose each time.
	private final Pose fetched;

	/**
	 * The step loop's steps per tick come from the tuning read here, so a settings change only
	 * applies to a PodPhysics built afterwards.
	 */
	public PodPhysics(ServerLevel level) {
		this.level = level;
		this.tuning = SolverTuning.fromSettings();
		this.keeper = new ChunkKeeper();
		this.punchTimer = new PunchTimer();
		this.loop = new StepLoop(this, tuning.stepsPerTick());
		this.fetched = new Pose();

		Engine.LOGGER.info("Physics for {}: {}", level.dimension(), Scenes.nameInUse());

		this.scene = Scenes.forLevel(level);
	}

	@Override
	public void addVelocity(ServerPod pod, Vector3dc speed, Vector3dc spin) {
		((LivePod) pod).motion().addVelocity(speed, spin);
	}

	/**
	 * Register a pod that just got introduced, from its volume and where it ought to be
	 *
	 * @param pod which pod got introduced
	 */
	public void added(LivePod pod) {
		// The weight is counted before the scene gets the body, the same order rescue uses when it
		// re-adds a pod.
		pod.body().countWeight();
		scene.addPod(pod, pod.pose());
	}

	@Override
	@Nullable
	public Link fix(@Nullable ServerPod first, @Nullable ServerPod second, Vector3dc firstPoint, Vector3dc secondPoint,
			Quaterniondc turn) {
		return scene.join((LivePod) first, (LivePod) second, JointPlan.fixed(firstPoint, secondPoint, turn));
	}

	/**
	 * The physics the given level has, if it has any
	 *
	 * @param level which level to ask
	 * @return the physics, or nothing if the level has no server pod grid
	 */
	@Nullable
	public static PodPhysics get(Level level) {
		return PodGrid.forLevel(level) instanceof ServerPodGrid grid ? grid.podPhysics() : null;
	}

	/**
	 * The one that keeps the pod zones and the backend in check
	 *
	 * @return the chunk keeper, closely watching the zones
	 */
	public ChunkKeeper getChunkKeeper() {
		return keeper;
	}

	public ServerLevel getLevel() {
		return level;
	}

	/**
	 * Open the level's scene with the air's pull as gravity
	 */
	public void initialize() {
		// Gravity is a copy of Air.PULL, so the scene never holds the shared vector itself.
		scene.open(new Vector3d(Air.PULL), Air.DRAG, tuning);
	}

	/**
	 * Tell whether this level's scene is a still scene
	 *
	 * @return whether the scene is a still one
	 */
	@Override
	public boolean isStill() {
		return scene instanceof StillScene;
	}

	@Override
	public ServerLevel level() {
		return level;
	}

	/**
	 * What the backend currently tracks as this body's motion
	 *
	 * @param body which body is asked
	 * @return its current motion, as the backend tracks it
	 */
	public Motion motionOf(PhysicsBody body) {
		return scene.motionOf(body);
	}

	@Override
	public void moveTo(ServerPod pod, Vector3dc position, Quaterniondc rotation) {
		((LivePod) pod).motion().moveTo(position, rotation);
	}

	/**
	 * Hand out a new slot from the scene
	 *
	 * @return a slot index used from here on
	 */
	public int newSlot() {
		return scene.newSlot();
	}

	/**
	 * Work out what a changed block does to its pod and let the backend know about the changed colliders
	 *
	 * @param where at which place we have the section
	 * @param blocks the section's backing so we can build it, if the backend has no idea
	 * @param inX the block's x inside the section
	 * @param inY the block's y inside the section
	 * @param inZ the block's z inside the section
	 * @param before the block's previous state for its mass to be updated correctly
	 * @param after the block's current state
	 */
	public void onBlockChanged(SectionPos where, LevelChunkSection blocks, int inX, int inY, int inZ, BlockState before,
			BlockState after) {
		// Only sections of a chunk that has a home zone are made sure of in the keeper; blocks
		// elsewhere go straight to the terrain update below.
		if (PodGrid.forLevel(level).homeZone(where.chunk()) != null) {
			keeper.ensureSection(level, blocks, where, scene.terrain());
		}
		// Section coordinates become block coordinates, e.g. section x 2 with inX 5 gives block x
		// 37.
		int x = SectionPos.sectionToBlockCoord(where.x()) + inX;
		int y = SectionPos.sectionToBlockCoord(where.y()) + inY;
		int z = SectionPos.sectionToBlockCoord(where.z()) + inZ;
		// The last flag is true only while the step loop is not solving, so reweighing acts
		// differently when a block changes mid-step.
		Reweigh.block(this, Where.chunk(level, where.getX(), where.getZ()), new BlockPos(x, y, z), before, after, !loop.solving());
		scene.terrain().blockChanged(where, inX, inY, inZ, after);
		// Waking comes after the terrain has the new state, so woken pods collide with the changed
		// block.
		wakeAround(x, y, z);
	}

	@Override
	public PoseCopy poseNow(ServerPod pod, PoseCopy dest) {
		// A fresh Pose is used here instead of the shared fetched, so this call never overwrites a
		// pose that pullPose is in the middle of using.
		return dest.set(scene.readPose((LivePod) pod, new Pose()));
	}

	/**
	 * Pull one body's pose out of the backend and copy it to its pod
	 *
	 * @param pod which pod gets the transform
	 */
	public void pullPose(LivePod pod) {
		// fetched is shared between calls, so what it holds is only valid until the next pullPose.
		scene.readPose(pod, fetched);
		if (broken(fetched)) {
			Engine.LOGGER.info("The backend gave pod {} a broken pose: position {}, orientation {}", pod, fetched.position(),
					fetched.rotation());
			if (!rescue(pod)) {
				// Without a center of mass the pod could not be rescued and got removed
				return;
			}
			// The body was re-added from the pod's own pose, so the pose is read again instead of
			// using the broken one.
			scene.readPose(pod, fetched);
		}
		Pose now = pod.pose();
		now.position().set(fetched.position());
		now.rotation().set(fetched.rotation());
		// lastPose is remembered in tick before the step loop runs, so this measures the change
		// over the current tick.
		pod.body().measure(now, pod.lastPose());
	}

	/**
	 * The punch timer this physics ticks
	 *
	 * @return the timer the server ticks with
	 */
	public PunchTimer punchTimer() {
		return punchTimer;
	}

	@Override
	public void push(ServerPod pod, Vector3dc push) {
		((LivePod) pod).motion().push(push, Vectors.ZERO, true);
	}

	@Override
	public void readPose(ServerPod pod) {
		pullPose((LivePod) pod);
	}

	/**
	 * Forget a pod that just went away one way or another
	 *
	 * @param pod which pod went
	 * @param why whether it was removed for good or is only hiding
	 */
	public void removed(LivePod pod, RemovalKind why) {
		scene.removePod(pod);
		// A pod that is only hiding keeps its zone's sections in the terrain; they are dropped
		// only when it is removed for good.
		if (why == RemovalKind.REMOVED) {
			keeper.dropZoneSections(PodGrid.forLevel(level), pod.zone(), scene.terrain());
		}
	}

	/**
	 * The physics for the server level, or an exception if the level keeps no server pod grid, and so no physics either
	 *
	 * @param level which level is asked
	 * @return the physics the level has
	 */
	public static PodPhysics requireFor(Level level) {
		if (PodGrid.forLevel(level) instanceof ServerPodGrid grid) {
			// A server grid whose physics is null throws a NullPointerException here, not the
			// IllegalArgumentException below.
			return Objects.requireNonNull(grid.podPhysics());
		}
		throw new IllegalArgumentException("That level has no server pod grid, so no physics either");
	}

	/**
	 * The physics the step loop is currently stepping, only available while a physics step runs
	 *
	 * @return the physics that is stepping
	 */
	public static PodPhysics requireStepping() {
		// StepLoop.stepping() is only non-null while a step is running.
		PodPhysics stepping = StepLoop.stepping();
		if (stepping != null) {
			return stepping;
		}
		throw new IllegalStateException("Asked for the stepping physics while nothing is stepping");
	}

	/**
	 * The scene this level is solving
	 *
	 * @return the level's scene
	 */
	public Scene scene() {
		return scene;
	}

	@Override
	@Nullable
	public SlideLink slide(@Nullable ServerPod first, @Nullable ServerPod second, Vector3dc firstPoint, Vector3dc secondPoint,
			Quaterniondc firstFrame, Quaterniondc secondFrame, Set<Axis> locked) {
		return scene.join((LivePod) first, (LivePod) second,
				JointPlan.slide(firstPoint, secondPoint, firstFrame, secondFrame, locked));
	}

	@Override
	public Vector3d spin(ServerPod pod, Vector3d dest) {
		return ((LivePod) pod).motion().spin(dest);
	}

	/**
	 * The fraction of the step loop's progress right now
	 *
	 * @return the fraction of a step that has passed
	 */
	public double substepFraction() {
		return loop.fraction();
	}

	/**
	 * Advance the level by one tick: tick the punch timer, catch up on zone chunks, tick the block actors on each pod and
	 * run the step loop
	 *
	 * @param grid the grid of pods this physics serves
	 */
	public void tick(ServerPodGrid grid) {
		// The order matters: poses are remembered before block actors run and before the loop
		// steps, and the cached chunk is forgotten only after the actors, so the loop never works
		// from a chunk cached before them.
		punchTimer.tick();
		keeper.catchUp(level, grid, scene.terrain(), TICK_SECONDS);
		for (LivePod pod : grid.allPods()) {
			pod.rememberPose();
			for (ActingBlockEntity actor : pod.zone().blockActors()) {
				actor.sampphysics$tickOnPod(pod);
			}
		}
		scene.terrain().forgetCachedChunk();
		loop.run(grid);
	}

	@Override
	public Vector3d velocity(ServerPod pod, Vector3d dest) {
		return ((LivePod) pod).motion().velocity(dest);
	}

	@Override
	public void wake(ServerPod pod) {
		((LivePod) pod).motion().wake();
	}

	/**
	 * Wake the pods overlapping a block, grown slightly on every side
	 *
	 * @param x the cube's corner on x
	 * @param y the cube's corner on y
	 * @param z the cube's corner on z
	 */
	public void wakeAround(int x, int y, int z) {
		// The block's unit cube is grown by 0.1 on every side, e.g. block (3, 4, 5) becomes
		// 2.9..4.1, 3.9..5.1, 4.9..6.1, so pods touching a face are woken too.
		Bounds around = new Bounds(x, y, z, x + 1, y + 1, z + 1);
		around.grow(0.1);
		for (Pod nearby : Where.overlapping(level, around)) {
			// Removed pods can still overlap the box and are skipped.
			if (nearby instanceof LivePod pod && !pod.isRemoved()) {
				pod.motion().wake();
			}
		}
	}

	@Override
	public void weightChanged(ServerPod pod) {
		scene.weightChanged((LivePod) pod);
	}

	/**
	 * Tell whether a pulled pose has a NaN in its position or orientation.
	 *
	 * @param pose which pulled pose is being looked at
	 * @return whether the pose has to be thrown away instead of written onto the pod
	 */
	private static boolean broken(Pose pose) {
		Vector3dc at = pose.position();
		Quaterniondc turn = pose.rotation();
		// Only NaN is checked; an infinite component passes as a good pose.
		return Double.isNaN(at.x()) || Double.isNaN(at.y()) || Double.isNaN(at.z()) || Double.isNaN(turn.x())
				|| Double.isNaN(turn.y()) || Double.isNaN(turn.z()) || Double.isNaN(turn.w());
	}

	/**
	 * Take the body a broken pose belonged to out of the backend and add it again from the pod's own pose
	 *
	 * @param pod which pod lost its pose
	 * @return whether there was a center of mass to build a good body from
	 */
	private boolean rescue(LivePod pod) {
		Engine.LOGGER.info("Trying to recover pod {} by taking it out of the backend and adding it again", pod);
		// The failure toast is only shown when the server implements ServerToastExtra.
		if (level.getServer() instanceof ServerToastExtra toasts) {
			toasts.sampphysics$toastPhysicsFailure(pod);
		}
		// The body is taken out, its weight is counted again and it is re-added from the pod's
		// pose, the same steps added uses.
		scene.removePod(pod);
		pod.body().countWeight();
		scene.addPod(pod, pod.pose());
		// The center of mass is checked only after re-adding; without one the pod is removed for
		// good and the caller must stop using it.
		if (pod.weights().centre() == null) {
			Engine.LOGGER.info("Pod {} has no center of mass after recovery, removing it", pod);
			PodGrid.forLevel(level).removePod(pod, RemovalKind.REMOVED);
			return false;
		}

		// Reload the zone's non-empty sections into the scene's terrain
		for (HiddenChunkHolder held : pod.zone().heldChunks()) {
			LevelChunk chunk = held.getChunk();
			ChunkPos column = chunk.getPos();
			LevelChunkSection[] sections = chunk.getSections();
			// Section indices are turned into section y values, and all-air sections are skipped.
			for (int index = 0; index < chunk.getSectionsCount(); index++) {
				if (!sections[index].hasOnlyAir()) {
					scene.terrain().load(sections[index], column.x(), chunk.getSectionYFromSectionIndex(index), column.z(),
							true);
				}
			}
		}
		return true;
	}
}
