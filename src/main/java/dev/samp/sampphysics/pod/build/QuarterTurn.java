package dev.samp.sampphysics.pod.build;

import dev.samp.sampphysics.api.BlockMove;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Mapping that sends block positions, points and block states from one place to another, turning them
/// by quarter turns about the vertical axis.
public final class QuarterTurn implements BlockMove {

    /// Position rotated and moved from.
    private final BlockPos from;
    /// Position rotated and moved to.
    private final BlockPos to;
    /// Number of quarter turns; only the lowest two bits count for block positions.
    private final int turns;
    /// Minecraft rotation applied to block states.
    private final Rotation rotation;
    /// Level that positions belong to, or null.
    @Nullable
    private final ServerLevel level;

    public QuarterTurn(final BlockPos from, final BlockPos to, final int turns, final Rotation rotation, @Nullable final ServerLevel level) {
        this.from = from.immutable();
        this.to = to.immutable();
        this.turns = turns;
        this.rotation = rotation;
        this.level = level;
    }

    @Override
    public BlockPos apply(final BlockPos p) {
        // The offsets are taken from `from`'s corner.
        final int rx = p.getX() - this.from.getX();
        final int rz = p.getZ() - this.from.getZ();
        final int ry = p.getY() - this.from.getY();
        // Only the lowest two bits count, so 5 and -3 both act as one turn. With one turn, offset
        // (1, y, 0) lands at (0, y, -1) from `to`.
        return switch (this.turns & 3) {
            case 1 -> this.to.offset(rz, ry, -rx);
            case 2 -> this.to.offset(-rx, ry, -rz);
            case 3 -> this.to.offset(-rz, ry, rx);
            default -> this.to.offset(rx, ry, rz);
        };
    }

    @Override
    public Vec3 apply(final Vec3 p) {
        // Points use the full `turns` and rotate about block centres. A half-turn therefore sends
        // a block's centre to its mapped block's centre, matching the position mapping.
        final var dr = (float) (this.turns * (Math.PI / 2));
        return p.subtract(Vec3.atCenterOf(this.from)).yRot(dr).add(Vec3.atCenterOf(this.to));
    }

    @Override
    public BlockState apply(BlockState state) {
        // Bells are turned by hand: a double-wall bell becomes single-wall, then its facing is rotated
        if (state.getBlock() instanceof BellBlock) {
            // A double-wall bell always comes out single-wall, whatever the rotation.
            final var attach = state.getValue(BlockStateProperties.BELL_ATTACHMENT);

            if (attach == BellAttachType.DOUBLE_WALL) {
                state = state.setValue(BlockStateProperties.BELL_ATTACHMENT, BellAttachType.SINGLE_WALL);
            }

            final Direction facing = state.getValue(BellBlock.FACING);
            // Block states follow `rotation` only, while positions and points follow `turns`.
            return state.setValue(BellBlock.FACING, this.rotation.rotate(facing));
        }

        return state.rotate(this.rotation);
    }

    @Nullable
    @Override
    public ServerLevel level() {
        return this.level;
    }

    @Override
    public int quarterTurns() {
        return this.turns;
    }

    @Override
    public Rotation rotation() {
        return this.rotation;
    }

}
