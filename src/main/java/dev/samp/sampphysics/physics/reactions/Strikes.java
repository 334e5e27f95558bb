package dev.samp.sampphysics.physics.reactions;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.Hit;
import dev.samp.sampphysics.api.HitReaction;
import dev.samp.sampphysics.api.HitReactions;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.world.Where;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Decides whether a body's contact with a block is a strike that sets off the block's hit reaction, and
 * runs the reaction. */
public final class Strikes {
    private Strikes() {}

    /** The code of a block state that has a hit reaction rule. */
    public static final int REACTS = 1;

    public static int codeFor(BlockState state) {
        return HitReactions.ruleOf(state) != null ? REACTS : 0;
    }

    /** Called for a contact with the block at x, y, z while physics is stepping. Runs the block's reaction
     * when the hit is fast and strong enough, and returns what the reaction returns. For a block without a
     * rule it returns whether the block has no collision shape. */
    public static boolean struck(int x, int y, int z, int otherX, int otherY, int otherZ, double hitX, double hitY, double hitZ, double speed, boolean hasOther) {
        // Written this way so that NaN is rejected too. 0.5 is also the lowest min_speed a file
        // may set.
        if (!(speed >= 0.5)) return false;
        var level = PodPhysics.requireStepping().getLevel();
        // The map holds levels weakly, so an unloaded level's marks can go with it.
        var marks = MARKS.computeIfAbsent(level, ignored -> new Marks());
        BlockPos at = marks.spot.set(x, y, z);
        BlockState state = level.getBlockState(at);
        HitReactions.Rule rule = HitReactions.ruleOf(state);
        // Without a rule, a block with no collision shape reports true.
        if (rule == null) return state.getCollisionShape(level, at).isEmpty();
        long now = level.getGameTime();
        long key = at.asLong();
        // Checked before the speed is recorded, so a contact too slow for the rule never counts as
        // the tick's fastest.
        if (speed < rule.minSpeed() || threw(rule.kind(), state.getBlock())) return false;
        // Only the fastest contact with this block in a tick may strike it.
        if (!marks.fasterThanBefore(now, key, speed)) return false;
        // A block that went off lately rests for REST_TICKS.
        if (marks.isResting(now, key)) return false;
        ServerPod carrier = podAt(level, at);
        // Whether a pod carries the struck block decides which places match.
        if (!rule.place().has(carrier != null)) return false;
        double other = hasOther ? weightOf(podAt(level, marks.other.set(otherX, otherY, otherZ))) : 0;
        double force = HitReactions.strength(weightOf(carrier), other, speed);
        HitReaction reaction = ReactionTable.kind(rule.kind());
        // A kind that was attached in code but never registered never goes off.
        if (force < rule.strength() || reaction == null) return false;
        // Marked before reacting, so a reaction that throws still leaves the block resting.
        marks.wentOff(now, key);
        // The reaction gets its own copy of the position, not the reused mutable one.
        BlockPos pos = at.immutable();
        try {
            return reaction.react(level, pos, state, new Hit(speed, force, rule.strength(),
                    new Vec3(hitX, hitY, hitZ), carrier != null));
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable error) {
            // A kind that throws is switched off for that block until the next restart.
            switchOff(rule.kind(), state.getBlock(), pos, error);
            return false;
        }
    }

    /** How many ticks a block that went off ignores further strikes. */
    private static final long REST_TICKS = 10;

    /** Above this many marked blocks, expired marks are removed before a new one is added. */
    private static final int TIDY_ABOVE = 64;

    private static final Map<ServerLevel, Marks> MARKS = new WeakHashMap<>();

    /** The weight of a pod for a strike: its mass, at least a tiny amount; no pod weighs nothing. */
    private static double weightOf(@Nullable ServerPod pod) {
        // The floor keeps a massless pod apart from no pod at all, which weighs 0.
        return pod == null ? 0 : Math.max(pod.kilograms(), 1.0E-6);
    }

    /** The blocks each kind has thrown on, for which it is switched off. */
    private static final Map<Identifier, Set<Block>> THREW = new ConcurrentHashMap<>();

    private static boolean threw(Identifier kind, Block block) {
        Set<Block> broken = THREW.get(kind);
        return broken != null && broken.contains(block);
    }

    private static void switchOff(Identifier kind, Block block, BlockPos at, Throwable error) {
        // Tracked per kind, not per block, so only a kind's first failure is logged.
        boolean first = !THREW.containsKey(kind);
        THREW.computeIfAbsent(kind, ignored -> ConcurrentHashMap.newKeySet()).add(block);
        if (first) Engine.LOGGER.error("Hit reaction kind {} threw on {} at {}; it is off for that block "
                + "until the next restart, later failures of this kind are not logged", kind, block,
                at.toShortString(), error);
    }

    /** The server pod at a position, or null when there is none. */
    @Nullable private static ServerPod podAt(ServerLevel level, BlockPos at) {
        return Where.pod(level, at) instanceof ServerPod pod ? pod : null;
    }

    private static final class Marks {
        final BlockPos.MutableBlockPos spot = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos other = new BlockPos.MutableBlockPos();

        private final Long2LongOpenHashMap lastWentOff = new Long2LongOpenHashMap();

        /** The fastest contact with each block in the current tick; cleared when the tick changes. */
        private final Long2DoubleOpenHashMap fastest = new Long2DoubleOpenHashMap();
        /**
         * No real game time equals this value, so the first call always starts a fresh tick.
         */
        private long weighedTick = Long.MIN_VALUE;

        /** Whether the speed is above every earlier contact with this block this tick, recording it when it is. */
        boolean fasterThanBefore(long now, long key, double speed) {
            if (now != weighedTick) { fastest.clear(); weighedTick = now; }
            // A later contact at exactly the same speed in the same tick does not strike again.
            if (fastest.containsKey(key) && speed <= fastest.get(key)) return false;
            fastest.put(key, speed);
            return true;
        }

        /** Whether the block went off less than REST_TICKS ago. */
        boolean isResting(long now, long key) {
            // A block that went off at tick 100 rests through tick 109 and may go off again at
            // 110.
            return lastWentOff.containsKey(key) && now - lastWentOff.get(key) < REST_TICKS;
        }

        void wentOff(long now, long key) {
            // Only marks 10 or more ticks old are removed, so the map can stay above 64 while
            // every mark is recent.
            if (lastWentOff.size() > TIDY_ABOVE) lastWentOff.long2LongEntrySet().removeIf(entry -> now - entry.getLongValue() >= REST_TICKS);
            lastWentOff.put(key, now);
        }
    }
}
