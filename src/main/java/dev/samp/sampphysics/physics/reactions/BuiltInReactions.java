package dev.samp.sampphysics.physics.reactions;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.Hit;
import dev.samp.sampphysics.api.HitReactions;
import dev.samp.sampphysics.compat.EngineCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/** The hit reaction kinds that ship with the engine, registered like any other kind. */
public final class BuiltInReactions {
    private BuiltInReactions() {}

    /** How many ticks pass before a struck target block gets its scheduled tick. */
    private static final int PULSE_TICKS = 10;

    /** Registers the built-in reaction kinds under the engine's namespace. */
    public static void register() {
        // Only smash and light return true, and both remove the block; the other kinds leave it in
        // place and return false.
        HitReactions.register(Engine.idOf("break"), BuiltInReactions::smash);
        HitReactions.register(Engine.idOf("ring"), BuiltInReactions::ring);
        HitReactions.register(Engine.idOf("light"), BuiltInReactions::light);
        HitReactions.register(Engine.idOf("note"), BuiltInReactions::note);
        HitReactions.register(Engine.idOf("chime"), BuiltInReactions::chime);
        HitReactions.register(Engine.idOf("pulse"), BuiltInReactions::pulse);
        HitReactions.register(Engine.idOf("spill"), BuiltInReactions::spill);
    }

    /**
     * Returns false when destroyBlock removed nothing. Broken ice becomes its melt block instead
     * of air when the block below holds liquid or EngineCompat.iceMeltsAbove accepts it.
     */
    private static boolean smash(ServerLevel level, BlockPos at, BlockState state, Hit hit) {
        if (!level.destroyBlock(at, true)) return false;
        if (state.getBlock() instanceof IceBlock) {
            BlockState below = level.getBlockState(at.below());
            if (EngineCompat.iceMeltsAbove(below) || below.liquid()) {
                level.setBlockAndUpdate(at, IceBlock.meltsInto());
            }
        }
        return true;
    }

    private static boolean ring(ServerLevel level, BlockPos at, BlockState state, Hit hit) {
        if (state.getBlock() instanceof BellBlock bell) bell.attemptToRing(level, at, sideHit(state, at, hit.point()));
        return false;
    }

    /** Which side of a bell was struck. A ceiling bell answers the horizontal direction toward the hit point;
     * any other bell answers its facing or the opposite, by which side of the middle the hit lies on along
     * the facing's axis. */
    private static Direction sideHit(BlockState bell, BlockPos at, Vec3 point) {
        // Offsets of the hit from the block's centre; a point on the block gives each a value from
        // -0.5 to 0.5.
        double x = point.x - at.getX() - 0.5;
        double z = point.z - at.getZ() - 0.5;
        Direction facing = bell.getValue(BellBlock.FACING);
        // A hit within 0.001 of the centre line (x*x + z*z up to 1.0E-6) has no usable horizontal
        // direction, so a ceiling bell struck there falls through to the facing rule.
        if (bell.getValue(BellBlock.ATTACHMENT) == BellAttachType.CEILING && x * x + z * z > 1.0E-6) {
            return Direction.getApproximateNearest(x, 0.0, z);
        }
        double across = facing.getAxis() == Direction.Axis.X ? x : z;
        // A hit exactly on the middle counts toward facing. For example, facing east has step +1,
        // so a hit at x = -0.2 gives -0.2 and the bell answers west.
        return across * facing.getAxisDirection().getStep() >= 0.0 ? facing : facing.getOpposite();
    }

    private static boolean light(ServerLevel level, BlockPos at, BlockState state, Hit hit) {
        if (state.getBlock() instanceof TntBlock && TntBlock.prime(level, at)) {
            // Reached only when prime reports the TNT lit, so an unlit block is never removed.
            level.removeBlock(at, false);
            return true;
        }
        return false;
    }

    private static boolean note(ServerLevel level, BlockPos at, BlockState state, Hit hit) {
        // Instruments that work above a note block always play; the others need air above.
        if (state.getBlock() instanceof NoteBlock
                && (state.getValue(NoteBlock.INSTRUMENT).worksAboveNoteBlock() || level.getBlockState(at.above()).isAir())) {
            level.blockEvent(at, state.getBlock(), 0, 0);
            level.gameEvent(null, GameEvent.NOTE_BLOCK_PLAY, at);
        }
        return false;
    }

    /** Powers a target block by how far over the needed strength the hit was, from 1 to 15, and schedules
     * its tick. */
    private static boolean pulse(ServerLevel level, BlockPos at, BlockState state, Hit hit) {
        if (!(state.getBlock() instanceof TargetBlock)) return false;
        // With overNeeded 2 this gives ceil(15 * 0.5) = 8. With 1 or less, including 0 where 1/0
        // is infinite, it clamps to 1, and it reaches 15 once overNeeded passes 15.
        int power = Mth.clamp((int) Math.ceil(15.0 * (1.0 - 1.0 / hit.overNeeded())), 1, 15);
        // A weaker hit never lowers power that a stronger one set.
        if (state.getValue(BlockStateProperties.POWER) < power) {
            level.setBlock(at, state.setValue(BlockStateProperties.POWER, power), Block.UPDATE_ALL);
        }
        // The tick is scheduled on every strike, even when the power was kept.
        level.scheduleTick(at, state.getBlock(), PULSE_TICKS);
        return false;
    }

    /** Plays the amethyst hit and chime sounds, louder the further over the needed strength the hit was. */
    private static boolean chime(ServerLevel level, BlockPos at, BlockState state, Hit hit) {
        // overNeeded 1 gives 0.6 and overNeeded 3 or more gives 1.0. Each sound's pitch is random,
        // from 0.5 to 1.7.
        float volume = (float) Math.min(1.0, 0.4 + 0.2 * hit.overNeeded());
        level.playSound(null, at, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS,
                volume, 0.5F + level.getRandom().nextFloat() * 1.2F);
        level.playSound(null, at, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS,
                volume, 0.5F + level.getRandom().nextFloat() * 1.2F);
        return false;
    }

    /** Drips one level of honey out of a hive that has any. */
    private static boolean spill(ServerLevel level, BlockPos at, BlockState state, Hit hit) {
        // A hive with honey level 0 has nothing to drip and stays unchanged.
        if (!(state.getBlock() instanceof BeehiveBlock) || state.getValue(BeehiveBlock.HONEY_LEVEL) == 0) return false;
        level.setBlock(at, state.setValue(BeehiveBlock.HONEY_LEVEL, state.getValue(BeehiveBlock.HONEY_LEVEL) - 1),
                Block.UPDATE_ALL);
        level.sendParticles(ParticleTypes.FALLING_HONEY, at.getX() + 0.5, at.getY() + 0.1, at.getZ() + 0.5,
                6, 0.3, 0.05, 0.3, 0.0);
        level.playSound(null, at, SoundEvents.BEEHIVE_DRIP, SoundSource.BLOCKS, 1f, 1f);
        return false;
    }
}
