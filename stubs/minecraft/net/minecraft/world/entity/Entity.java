// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.CrashReportCategory;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity implements EntityAccess {
    private static final AtomicInteger IDS = new AtomicInteger();

    public double xo, yo, zo, xOld, yOld, zOld;
    public float xRotO, yRotO;
    public boolean horizontalCollision, verticalCollision, verticalCollisionBelow, minorHorizontalCollision;
    public boolean wasTouchingWater;
    public Optional<BlockPos> mainSupportingBlockPos = Optional.empty();
    public EntityInLevelCallback levelCallback;

    private EntityType<?> type;
    private Level level;
    private final int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot, xRot;
    private boolean onGround;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity() {}

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }

    // ---- position, box, motion ----

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition().getX() >> 4, blockPosition().getZ() >> 4); }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = getDimensions(getPose()).makeBoundingBox(position);
    }

    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z); }

    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
    }


    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot,
            boolean resetCamera) {
        level = to;
        // Moves this same object, even to another level, and ignores relatives and resetCamera;
        // for a non-player entity the game puts a copy in the new level and removes this one.
        snapTo(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        return true;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public AABB getBoundingBox() { return bb; }
    public EntityDimensions getDimensions(Pose pose) { return type == null ? EntityDimensions.DEFAULT : type.getDimensions(); }
    public Pose getPose() { return Pose.STANDING; }
    public float getBbHeight() { return getDimensions(getPose()).height(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(getX(), getY() + getEyeHeight(), getZ()); }
    public Vec3 getEyePosition(float partialTick) { return getPosition(partialTick).add(0, getEyeHeight(), 0); }
    public Vec3 getLightProbePosition(float partialTick) { return getEyePosition(partialTick); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void addDeltaMovement(Vec3 motion) { deltaMovement = deltaMovement.add(motion); }
    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public float maxUpStep() { return 0.6F; }

    // ---- rotation ----

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0; }
    public void setYHeadRot(float yHeadRot) {}
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(-yRot), pitch = Math.toRadians(-xRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position;
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        // Angles are left unwrapped here, so yRot can fall below -180 (dx = -1, dz = -1 gives -135
        // - 90 = -225), and the head and previous rotations stay as they were; the game wraps both
        // and updates those too.
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
    }

    public void moveOrInterpolateTo(float yRot, float xRot) { setYRot(yRot); setXRot(xRot); }

    /**
     * Always null here; the game casts a ray and returns a hit or a miss.
     */
    public HitResult pick(double range, float partialTick, boolean fluids) { return null; }

    // ---- state ----

    public boolean isAlive() { return removalReason == null; }
    /**
     * Fixed false here, where the game reads the entity's flags.
     */
    public boolean isShiftKeyDown() { return false; }
    public boolean isDescending() { return isShiftKeyDown(); }
    public void setSprinting(boolean sprinting) {}
    public boolean isSpectator() { return false; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isLocalInstanceAuthoritative() { return false; }
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    /**
     * The UUID as text here, where the game gives the entity's name.
     */
    public Component getDisplayName() { return Component.literal(uuid.toString()); }
    public void sendSystemMessage(Component message) {}
    public BlockState getInBlockState() { return level.getBlockState(blockPosition()); }
    public void fillCrashReportCategory(CrashReportCategory category) {}

    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) {
        // A second call overwrites the reason here and riders stay on; the game keeps the first
        // reason and dismounts passengers.
        removalReason = reason;
        if (levelCallback != null) levelCallback.onRemove(reason);
    }

    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }

    // ---- riding ----

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public List<Entity> getPassengers() { return passengers; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public boolean hasExactlyOnePlayerPassenger() { return passengers.size() == 1 && passengers.get(0).getType() == EntityType.PLAYER; }

    public void removeVehicle() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    public enum RemovalReason {
        KILLED, CHANGED_DIMENSION;

        // Neither a killed entity nor one gone to another level is saved where it was.
        public boolean shouldSave() { return false; }
    }
}
