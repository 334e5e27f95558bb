/*
 * Builds the Brigadier command tree for pods and carries out each subcommand. Each subcommand
 * resolves its pods through PodArgument, checks that the level has a pod container or a physics
 * engine where it needs one, then acts on the LivePod objects and reports through sendSuccess. The
 * returned int is a count or amount that command blocks and execute store can read. The data
 * subcommands edit a copy of the pod's tag and write it back only when something changed. The run
 * subcommands fork back to the dispatcher root with one rewritten source per pod, so the trailing
 * command runs once for each pod. The class keeps no mutable state: only constants and static
 * methods.
 */
package dev.samp.sampphysics.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.api.SavedPod;
import dev.samp.sampphysics.api.UpdateChecker;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.parked.KeptReason;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.build.Assembly;
import dev.samp.sampphysics.pod.build.Gather;
import dev.samp.sampphysics.save.WorldMarker;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.NbtPathArgument;
import net.minecraft.commands.arguments.NbtTagArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.commands.data.DataCommands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The {@code /sampphysics} command tree — list, teleport, move, rename, assemble, data, run-in, and so on.
 *
 * <p>Everything but {@code status} and {@code help} is op-gated ({@link Commands#LEVEL_GAMEMASTERS}). Commands that need pod physics fail with a
 * message when physics is off rather than doing nothing.
 */
public final class PodCommands
{
  /** The command root's name, also the mod id. */
  public static final String ROOT = "sampphysics";

  /** Most blocks an assembly may take, and the upper bound of the connected search limit. */
  private static final int MOST_ASSEMBLED = 4096;

  /** The connected search limit when none is given. */
  private static final int CONNECTED_BY_DEFAULT = 1024;

  /** Subcommand names, in the order {@code /sampphysics help} lists them. */
  private static final String[] HELP = {
      "status", "list", "info", "goto", "bring", "move", "stop", "name", "keeploaded", "remove", "parked",
      "assemble", "data", "run", "block", "pods"
  };

  /**
   * Thrown by assemble, bring, move and stop when the level has no pod physics engine or the pod
   * has no motion.
   */
  private static final SimpleCommandExceptionType NO_PHYSICS =
      new SimpleCommandExceptionType(Component.translatable("commands.sampphysics.fail.no_physics"));

  /** Assembly is refused in worlds marked as older. */
  private static final SimpleCommandExceptionType OLDER_WORLD =
      new SimpleCommandExceptionType(Component.translatable("commands.sampphysics.fail.older_world"));

  /** No blocks to assemble. */
  private static final SimpleCommandExceptionType NO_BLOCKS =
      new SimpleCommandExceptionType(Component.translatable(Gather.Outcome.NONE.messageKey));

  /** The connected search hit its limit. */
  private static final DynamicCommandExceptionType TOO_MANY_CONNECTED =
      new DynamicCommandExceptionType(most -> Component.translatable(Gather.Outcome.TOO_MANY.messageKey, most));

  /** A selection box larger than the limit. */
  private static final DynamicCommandExceptionType BOX_TOO_BIG =
      new DynamicCommandExceptionType(most -> Component.translatable("commands.sampphysics.assemble.box.too_big", most));

  /** A {@code data} command changed nothing — the tag was already exactly what was asked for. */
  private static final SimpleCommandExceptionType NOTHING_CHANGED =
      new SimpleCommandExceptionType(Component.translatable("commands.data.merge.failed"));

  /**
   * Holds only static members, so it is never instantiated.
   */
  private PodCommands() { }

  /**
   * Wires every subcommand onto one root literal and registers it last. Each requires(gamemaster)
   * guards its whole subtree, including the arguments below it.
   */
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
  {
    // One predicate is shared by every gated subtree, including the block node built by
    // BlockCommands.
    Predicate<CommandSourceStack> gamemaster = Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);

    // The bare root, with no subcommand, runs the same status handler as the "status" literal.
    var root = Commands.literal(ROOT)
        .executes(PodCommands::status);

    root.then(Commands.literal("status").executes(PodCommands::status));

    // Without an argument this lists every pod in the source level's container; with the pods
    // argument it lists only the matched pods. Both forms end in list, which fails on an empty
    // collection.
    root.then(Commands.literal("list").requires(gamemaster)
        .executes(c -> list(c.getSource(),
            CommandBasics.containerOrThrow(c.getSource()).allPods()))
        .then(Commands.argument("pods", PodArgument.everyPod())
            .executes(c -> list(c.getSource(), PodArgument.podsFrom(c, "pods")))));

    root.then(Commands.literal("info").requires(gamemaster)
        .then(Commands.argument("pod", PodArgument.onePod())
            .executes(PodCommands::info)));

    root.then(Commands.literal("goto").requires(gamemaster)
        .then(Commands.argument("pod", PodArgument.onePod())
            .executes(PodCommands::goTo)));

    root.then(Commands.literal("move").requires(gamemaster)
        .then(Commands.argument("pod", PodArgument.onePod())
            .then(Commands.argument("to", Vec3Argument.vec3())
                .executes(PodCommands::move))));

    root.then(Commands.literal("help").executes(PodCommands::help));

    root.then(Commands.literal("bring").requires(gamemaster)
        .then(Commands.argument("pod", PodArgument.onePod())
            .executes(PodCommands::bring)));

    root.then(Commands.literal("stop").requires(gamemaster)
        .then(Commands.argument("pods", PodArgument.everyPod())
            .executes(PodCommands::stop)));

    // List parked pods that aren't currently loaded.
    root.then(Commands.literal("parked").requires(gamemaster)
        .executes(PodCommands::parked));

    // Assemble the blocks connected to a position into a pod, up to an optional limit.
    var assemble = Commands.literal("assemble").requires(gamemaster);
    // The optional "most" argument is bounded to 1..MOST_ASSEMBLED by the argument type itself.
    // When it is omitted, the search limit is CONNECTED_BY_DEFAULT (1024).
    assemble.then(Commands.literal("connected")
        .then(Commands.argument("at", BlockPosArgument.blockPos())
            .executes(c -> assembleConnected(c, CONNECTED_BY_DEFAULT))
            .then(Commands.argument("most", IntegerArgumentType.integer(1, MOST_ASSEMBLED))
                .executes(c -> assembleConnected(c, IntegerArgumentType.getInteger(c, "most"))))));
    // Assemble every solid block in a selection box into one pod (/sampphysics assemble box <from> <to>).
    assemble.then(Commands.literal("box")
        .then(Commands.argument("from", BlockPosArgument.blockPos())
            .then(Commands.argument("to", BlockPosArgument.blockPos())
                .executes(PodCommands::assembleBox))));
    // The assemble literal is attached only after both of its branches are built. Its requires
    // check covers both connected and box.
    root.then(assemble);

    root.then(Commands.literal("name").requires(gamemaster)
        .then(Commands.argument("pod", PodArgument.onePod())
            .executes(PodCommands::showName)
            .then(Commands.literal("clear").executes(c -> rename(c, null)))
            .then(Commands.literal("set")
                .then(Commands.argument("name", StringArgumentType.greedyString())
                    .executes(c -> rename(c, StringArgumentType.getString(c, "name")))))));

    // Show or toggle whether pods are kept loaded.
    root.then(Commands.literal("keeploaded").requires(gamemaster)
        .then(Commands.argument("pods", PodArgument.everyPod())
            .executes(PodCommands::showKept)
            .then(Commands.literal("on").executes(c -> keepLoaded(c, true)))
            .then(Commands.literal("off").executes(c -> keepLoaded(c, false)))));

    // Remove pods; "drop" also breaks their blocks.
    root.then(Commands.literal("remove").requires(gamemaster)
        .then(Commands.argument("pods", PodArgument.everyPod())
            .executes(c -> remove(c, false))
            .then(Commands.literal("drop").executes(c -> remove(c, true)))));

    // Read and edit a pod's NBT the way /data does.
    root.then(Commands.literal("data").requires(gamemaster)
        .then(Commands.literal("get")
            .then(Commands.argument("pod", PodArgument.onePod())
                .executes(c -> dataGet(c, null))
                .then(Commands.argument("path", NbtPathArgument.nbtPath())
                    .executes(c -> dataGet(c, NbtPathArgument.getPath(c, "path"))))))
        .then(Commands.literal("set")
            .then(Commands.argument("pod", PodArgument.onePod())
                .then(Commands.argument("path", NbtPathArgument.nbtPath())
                    .then(Commands.argument("value", NbtTagArgument.nbtTag())
                        .executes(PodCommands::dataSet)))))
        .then(Commands.literal("merge")
            .then(Commands.argument("pod", PodArgument.onePod())
                .then(Commands.argument("nbt", CompoundTagArgument.compoundTag())
                    .executes(PodCommands::dataMerge))))
        .then(Commands.literal("remove")
            .then(Commands.argument("pod", PodArgument.onePod())
                .then(Commands.argument("path", NbtPathArgument.nbtPath())
                    .executes(PodCommands::dataRemove)))));

    // /sampphysics run in/out/center <pods> <command...> — run a command in a pod's zone, at the world spot of a zone position, or at a zone's center.
    root.then(Commands.literal("run").requires(gamemaster)
        .then(Commands.literal("in").then(Commands.argument("pods", PodArgument.everyPod())
            .fork(dispatcher.getRoot(), PodCommands::insidePods)))
        .then(Commands.literal("out").then(Commands.argument("pods", PodArgument.everyPod())
            .fork(dispatcher.getRoot(), PodCommands::outsidePods)))
        .then(Commands.literal("center").then(Commands.argument("pods", PodArgument.everyPod())
            .fork(dispatcher.getRoot(), PodCommands::podCenters))));

    // /sampphysics block … — block-level subcommands.
    root.then(BlockCommands.node(gamemaster));

    // The updates subcommand exists only when UpdateChecker reports it is set up for this root
    // name.
    if (UpdateChecker.isSetUp(ROOT)) {
      root.then(UpdateChecker.updatesCommand(ROOT));
    }
    // dispatcher.register builds the node tree from the builder at this point, so every child must
    // be added before this call.
    dispatcher.register(root);
  }

  /** The amount of a result, like /data get: numbers floored, collections and compounds by size, strings by length, anything else 1. */
  private static int amount(Tag tag)
  {
    // Cases are tried in order. Examples: a numeric 3.7 gives 3 and -0.5 gives -1 (floor, not
    // truncation); a list of four elements gives 4; a compound with two keys gives 2; the string
    // "abc" gives 3; any other tag type gives 1.
    return switch (tag) {
      case NumericTag n -> Mth.floor(n.doubleValue());
      case CollectionTag c -> c.size();
      case CompoundTag c -> c.size();
      case StringTag s -> s.value().length();
      default -> 1;
    };
  }

  // Pivot = the block nearest the selection's center. The pod's zone box grows by 1 on each axis around the blocks.
  private static int assembleBox(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    ServerLevel level = source.getLevel();
    // The physics and older-world checks run before the positions are parsed, so these failures
    // take precedence over bad coordinates.
    if (CommandBasics.containerOrThrow(source).podPhysics() == null) {
      throw NO_PHYSICS.create();
    }
    if (WorldMarker.isOlder()) {
      throw OLDER_WORLD.create();
    }

    // getLoadedBlockPos fails the command when either corner is not in a loaded chunk.
    BlockPos from = BlockPosArgument.getLoadedBlockPos(ctx, "from");
    BlockPos to = BlockPosArgument.getLoadedBlockPos(ctx, "to");
    // Extents are inclusive, hence the +1 on each axis. The first factor is cast to long, so the
    // products are done in long arithmetic and cannot overflow int. Example: (0,0,0) to (15,15,15)
    // gives 16*16*16 = 4096, which is accepted; (0,0,0) to (16,15,15) gives 4352, which is
    // refused.
    long volume = (long)(Math.abs(from.getX() - to.getX()) + 1)
        * (Math.abs(from.getY() - to.getY()) + 1)
        * (Math.abs(from.getZ() - to.getZ()) + 1);
    // The limit applies to the whole box volume, including air. A sparse box can be refused even
    // though it holds few blocks.
    if (volume > MOST_ASSEMBLED) {
      throw BOX_TOO_BIG.create(MOST_ASSEMBLED);
    }

    var blocks = new ObjectArrayList<BlockPos>();
    // betweenClosed hands out one mutable BlockPos that is reused between iterations, which is why
    // each kept spot is stored with immutable().
    for (BlockPos spot : BlockPos.betweenClosed(from, to)) {
      BlockState state = level.getBlockState(spot);
      // Air, liquid blocks and blocks with a negative destroy speed (the value unbreakable blocks
      // such as bedrock use) are left out of the pod.
      if (!state.isAir() && !(state.getBlock() instanceof LiquidBlock)
          && state.getDestroySpeed(level, spot) >= 0.0F) {
        blocks.add(spot.immutable());
      }
    }
    // A box holding only skipped blocks fails instead of assembling an empty pod.
    if (blocks.isEmpty()) {
      throw NO_BLOCKS.create();
    }

    // These give the box's midpoint in block coordinates; adding 0.5 below turns it into the
    // geometric center. Example: x from 0 to 3 gives cx = 1.5, so the point is 2.0. Blocks at x=1
    // and x=2 (centers 1.5 and 2.5) are both 0.5 away.
    double cx = (from.getX() + to.getX()) / 2.0;
    double cy = (from.getY() + to.getY()) / 2.0;
    double cz = (from.getZ() + to.getZ()) / 2.0;
    // Because the comparison is strict, a tie keeps the block that came first in betweenClosed
    // order. In the example above, x=1 wins over x=2.
    BlockPos pivot = blocks.getFirst();
    for (BlockPos block : blocks) {
      if (block.distToCenterSqr(cx + 0.5, cy + 0.5, cz + 0.5)
          < pivot.distToCenterSqr(cx + 0.5, cy + 0.5, cz + 0.5)) {
        pivot = block;
      }
    }

    // The pivot chosen here is the nearest-center block, unlike assembleConnected, which pivots on
    // the seed position.
    Assembly.make(level, pivot, blocks, BlockBounds.around(blocks).grow(1, 1, 1));
    source.sendSuccess(() -> Component.translatable("commands.sampphysics.assemble.box.success", blocks.size()), true);
    // Returns the number of blocks put into the pod, not the box volume.
    return blocks.size();
  }

  /**
   * Gathers the blocks connected to the seed, up to the limit "most", and assembles them around
   * the seed as pivot, using the box Gather computed.
   */
  private static int assembleConnected(CommandContext<CommandSourceStack> ctx, int most) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    ServerLevel level = source.getLevel();
    if (CommandBasics.containerOrThrow(source).podPhysics() == null) {
      throw NO_PHYSICS.create();
    }

    if (WorldMarker.isOlder()) {
      throw OLDER_WORLD.create();
    }

    BlockPos seed = BlockPosArgument.getLoadedBlockPos(ctx, "at");
    // The trailing null is passed through to Gather unchanged.
    Gather.Found found = Gather.from(seed, level, most, null);
    // Hitting the limit reports the limit itself. For example, with most = 1024 the message
    // carries 1024.
    if (found.outcome() == Gather.Outcome.TOO_MANY) {
      throw TOO_MANY_CONNECTED.create(most);
    }
    // Every outcome other than FOUND is reported as "no blocks", as is a FOUND result whose block
    // list is null or empty.
    if (found.outcome() != Gather.Outcome.FOUND || found.blocks() == null || found.blocks().isEmpty()) {
      throw NO_BLOCKS.create();
    }

    // The count is read before Assembly.make runs and held in a local, so the success lambda
    // reports the number that was found.
    int count = found.blocks().size();
    Assembly.make(level, seed, found.blocks(), found.box());
    source.sendSuccess(() -> Component.translatable(Gather.Outcome.FOUND.messageKey, count), true);
    return count;
  }

  // Move a pod in front of you along your horizontal look direction, keeping its rotation.
  private static int bring(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    // getEntityOrException fails for sources without an entity, such as the server console,
    // because the caller's look direction is needed.
    Entity self = source.getEntityOrException();
    LivePod pod = PodArgument.onePodFrom(ctx, "pod");

    // The pod argument is resolved first, so a bad selector is reported before a missing engine.
    PodPhysics engine = PodPhysics.get(source.getLevel());
    if (engine == null) {
      throw NO_PHYSICS.create();
    }

    // Half the pod's widest horizontal extent plus two blocks ahead, lifted by half its height.
    Bounds box = pod.enclosingBox();
    // Example: a box 6 wide on X and 4 wide on Z gives 6/2 + 2 = 5 blocks ahead of the caller.
    double setback = Math.max(box.maxX - box.minX, box.maxZ - box.minZ) / 2.0 + 2.0;
    // Zeroing the Y component keeps only the horizontal facing. Looking straight up or down leaves
    // almost nothing, so the next line falls back to +Z.
    Vec3 look = self.getLookAngle().multiply(1, 0, 1);
    Vec3 dir = look.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
    Vec3 at = self.position();
    // The Y target is the caller's feet plus half the pod's height plus 0.5. For a pod 4 tall,
    // that places its center 2.5 above the caller's feet.
    var dest = new Vector3d(
        at.x + dir.x * setback,
        at.y + (box.maxY - box.minY) / 2.0 + 0.5,
        at.z + dir.z * setback);
    pod.motion().stop();
    // The rotation is handed over as a new Quaterniond copied from the pose, so moveTo receives
    // its own instance.
    pod.motion().moveTo(dest, new Quaterniond(pod.pose().rotation()));
    source.sendSuccess(() -> Component.translatable("commands.sampphysics.bring", label(pod)), true);
    return 1;
  }

  /** Like /data get: shows the whole tag (returning 1), or the value at a path (returning its amount). */
  private static int dataGet(CommandContext<CommandSourceStack> context, NbtPathArgument.NbtPath path) throws CommandSyntaxException
  {
    // PodDataTarget adapts the pod to vanilla's data-accessor shape, which lets DataCommands
    // helpers and NBT paths work on it.
    LivePod pod = PodArgument.onePodFrom(context, "pod");
    var target = new PodDataTarget(pod);
    // getSingleTag fails when the path matches no element or more than one, as vanilla /data get
    // does.
    Tag value = path == null ? target.getData() : DataCommands.getSingleTag(path, target);
    context.getSource().sendSuccess(
        () -> Component.translatable("commands.sampphysics.data.show", label(pod), NbtUtils.toPrettyComponent(value)), false);
    // The whole tag always returns 1. A path returns amount, so a path to a list of 5 elements
    // returns 5.
    return path == null ? 1 : amount(value);
  }

  private static int dataMerge(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
  {
    LivePod pod = PodArgument.onePodFrom(context, "pod");
    var target = new PodDataTarget(pod);
    // The merge runs on a copy, so the original tag stays untouched for the comparison. Example:
    // merging a value that is already present leaves the copy equal to the original, and the
    // command fails.
    CompoundTag before = target.getData();
    CompoundTag after = before.copy().merge(CompoundTagArgument.getCompoundTag(context, "nbt"));
    if (before.equals(after)) {
      throw NOTHING_CHANGED.create();
    }
    // setData is reached only when the merged tag differs from the original.
    target.setData(after);
    context.getSource().sendSuccess(() -> Component.translatable("commands.sampphysics.data.changed", label(pod)), true);
    return 1;
  }

  private static int dataRemove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
  {
    LivePod pod = PodArgument.onePodFrom(context, "pod");
    var target = new PodDataTarget(pod);
    // The path edits a copy, and the pod is written back only after a nonzero count.
    CompoundTag after = target.getData().copy();
    int removed = NbtPathArgument.getPath(context, "path").remove(after);
    // Removing nothing is changing nothing, as with /data merge.
    if (removed == 0) {
      throw NOTHING_CHANGED.create();
    }
    target.setData(after);
    context.getSource().sendSuccess(() -> Component.translatable("commands.sampphysics.data.changed", label(pod)), true);
    // Returns how many elements the path removed, so execute store can read it.
    return removed;
  }

  private static int dataSet(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
  {
    LivePod pod = PodArgument.onePodFrom(context, "pod");
    var target = new PodDataTarget(pod);
    CompoundTag after = target.getData().copy();
    // set returns the number of elements it actually changed, and that number becomes the command
    // result.
    int set = NbtPathArgument.getPath(context, "path").set(after, NbtTagArgument.getNbtTag(context, "value"));
    // A set that changed nothing fails like /data merge instead of claiming success.
    if (set == 0) {
      throw NOTHING_CHANGED.create();
    }
    target.setData(after);
    context.getSource().sendSuccess(() -> Component.translatable("commands.sampphysics.data.changed", label(pod)), true);
    return set;
  }

  // Teleport the caller above the pod's box (centered horizontally, top + 0.5), keeping its facing.
  private static int goTo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
  {
    CommandSourceStack source = context.getSource();
    // Like bring, this needs an entity source; the console cannot use it.
    Entity you = source.getEntityOrException();
    LivePod pod = PodArgument.onePodFrom(context, "pod");
    Bounds box = pod.enclosingBox();
    // The empty relative-flag set makes all coordinates absolute. The caller's current yaw and
    // pitch are passed back in.
    you.teleportTo(source.getLevel(),
        (box.minX + box.maxX) / 2.0, box.maxY + 0.5, (box.minZ + box.maxZ) / 2.0,
        Set.of(), you.getYRot(), you.getXRot(), false);
    source.sendSuccess(() -> Component.translatable("commands.sampphysics.goto", label(pod)), true);
    return 1;
  }

  /** One help line per subcommand. */
  private static int help(CommandContext<CommandSourceStack> ctx)
  {
    // Each name becomes the translation key commands.sampphysics.help.<name>, one message per
    // entry.
    for (String name : HELP) {
      ctx.getSource().sendSuccess(() -> Component.translatable("commands.sampphysics.help." + name), false);
    }
    // Returns the number of help lines sent, which is the array length.
    return HELP.length;
  }

  private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    LivePod pod = PodArgument.onePodFrom(ctx, "pod");
    var pos = pod.pose().position();
    Motion motion = pod.motion();
    // A pod without motion reports speed 0 instead of failing.
    double speed = motion == null ? 0.0 : motion.velocity(new Vector3d()).length();
    // The zone's bounding box is used only for the size line; the zone line uses the middle block
    // instead.
    BlockBounds blocks = pod.zone().getBoundingBox();
    BlockPos zone = pod.zone().middleBlock();
    String id = pod.id().toString();

    source.sendSuccess(() -> Component.translatable("commands.sampphysics.info.title", label(pod)), false);
    // The id reads gray and copies itself on click.
    source.sendSuccess(() -> Component.translatable("commands.sampphysics.info.id",
        Component.literal(id).withStyle(s -> s
            .withColor(ChatFormatting.GRAY)
            .withClickEvent(new ClickEvent.CopyToClipboard(id))
            .withHoverEvent(new HoverEvent.ShowText(Component.translatable("commands.sampphysics.hint.copy"))))), false);
    source.sendSuccess(() -> Component.translatable("commands.sampphysics.info.position",
        number(pos.x), number(pos.y), number(pos.z), number(speed)), false);
    // The size line is skipped when there are no bounds or the bounds have no volume. Extents are
    // inclusive: minX 10 and maxX 12 report 3.
    if (blocks != null && blocks.volume() > 0) {
      source.sendSuccess(() -> Component.translatable("commands.sampphysics.info.size",
          blocks.maxX - blocks.minX + 1, blocks.maxY - blocks.minY + 1, blocks.maxZ - blocks.minZ + 1,
          number(pod.weights().kilograms())), false);
    }
    source.sendSuccess(() -> Component.translatable("commands.sampphysics.info.zone",
        zone.getX(), zone.getY(), zone.getZ()), false);
    return 1;
  }

  /**
   * One source per pod, at the issuer's position mapped into that pod's zone; the mapped position must lie in the pod's own zone.
   */
  private static Collection<CommandSourceStack> insidePods(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    // Every pod must pass mustBeInside. One failure throws and aborts the whole fork, so no source
    // is produced for any pod.
    CommandSourceStack source = ctx.getSource();
    ServerPodGrid container = CommandBasics.containerOrThrow(source);
    List<CommandSourceStack> result = new ObjectArrayList<>();
    for (LivePod pod : PodArgument.podsFrom(ctx, "pods")) {
      // toZone maps the issuer's world position into the pod's zone space. The result is then
      // checked against the pod's own zone.
      Vec3 local = pod.pose().toZone(source.getPosition());
      mustBeInside(container, pod, local);
      result.add(placed(source, pod, local));
    }
    return result;
  }

  private static int keepLoaded(CommandContext<CommandSourceStack> ctx, boolean on) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    // The pods are parsed before the container lookup, so a bad selector fails first.
    Collection<LivePod> found = PodArgument.podsFrom(ctx, "pods");
    ServerPodGrid container = CommandBasics.containerOrThrow(source);
    if (found.isEmpty()) {
      throw CommandBasics.NO_PODS_MATCHED.create();
    }
    // Counts only pods whose state changed, meaning addKept or removeKept returned true. Example:
    // turning "on" for three pods, one already kept, reports 2.
    int changed = 0;
    for (LivePod pod : found) {
      // Only the BY_COMMAND reason is added or removed; other reasons are left alone.
      boolean didSomething = on ? container.addKept(pod, KeptReason.BY_COMMAND) : container.removeKept(pod, KeptReason.BY_COMMAND);
      changed += didSomething ? 1 : 0;
    }
    // Copied into a final local so the message lambda can capture it.
    final int count = changed;
    source.sendSuccess(() -> Component.translatable(on ? "commands.sampphysics.keeploaded.on" : "commands.sampphysics.keeploaded.off", count), true);
    return count;
  }

  /** The pod's name if it has one, else its short id, in aqua; clicking suggests {@code /sampphysics info <id>}. */
  private static MutableComponent label(LivePod pod)
  {
    // The click suggestion and the hover both use the full id, even when the visible text is a
    // name or the short id.
    String id = pod.id().toString();
    String name = pod.name();
    return Component.literal(name == null ? shortId(pod) : name).withStyle(s -> s
        .withColor(ChatFormatting.AQUA)
        .withClickEvent(new ClickEvent.SuggestCommand("/" + ROOT + " info " + id))
        .withHoverEvent(new HoverEvent.ShowText(Component.literal(id))));
  }

  /** The bulk listing: nearest-first up to {@link #MOST_LISTED} rows, each with position, distance and mass. */
  private static int list(CommandSourceStack source, Collection<LivePod> all) throws CommandSyntaxException
  {
    // An empty match fails the command instead of printing a header for zero pods.
    if (all.isEmpty()) {
      throw CommandBasics.NO_PODS_MATCHED.create();
    }
    Vec3 from = source.getPosition();
    // Sorting works on a copy, so the caller's collection keeps its order. Squared distance gives
    // the same order as true distance without a square root.
    List<LivePod> sorted = new ObjectArrayList<>(all);
    sorted.sort(Comparator.comparingDouble((LivePod p) -> p.pose().position()
        .distanceSquared(from.x, from.y, from.z)));
    // Example: with 35 pods, 20 rows are shown, the header uses the "some" key with 35 and 20, and
    // the command returns 35.
    int shown = Math.min(sorted.size(), MOST_LISTED);
    source.sendSuccess(() -> Component.translatable(shown < all.size()
        ? "commands.sampphysics.list.some" : "commands.sampphysics.list.all", all.size(), shown), false);
    for (LivePod pod : sorted.subList(0, shown)) {
      var p = pod.pose().position();
      source.sendSuccess(() -> Component.translatable("commands.sampphysics.list.entry",
          label(pod), number(p.x), number(p.y), number(p.z),
          number(p.distance(from.x, from.y, from.z)), number(pod.weights().kilograms())), false);
    }
    return all.size();
  }

  /** Moves a pod to a position, keeping its rotation. */
  private static int move(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    LivePod pod = PodArgument.onePodFrom(ctx, "pod");
    Vec3 target = Vec3Argument.getVec3(ctx, "to");
    Motion motion = pod.motion();
    // A pod without motion cannot be moved, and is reported as physics being off.
    if (motion == null) {
      throw NO_PHYSICS.create();
    }
    // Unlike bring, this neither stops the pod nor copies the rotation; it passes the pose's
    // rotation object straight to moveTo.
    motion.moveTo(new Vector3d(target.x, target.y, target.z), pod.pose().rotation());
    source.sendSuccess(() -> Component.translatable("commands.sampphysics.move",
        label(pod), number(target.x), number(target.y), number(target.z)), true);
    return 1;
  }

  /** Lists pods saved on disk that aren't loaded, nearest first. */
  private static int parked(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    ServerPodGrid container = CommandBasics.containerOrThrow(source);
    // Holds the ids of all loaded pods, so disk entries for pods that are already loaded can be
    // dropped.
    Set<UUID> waking = new ObjectOpenHashSet<>();
    for (LivePod pod : container.allPods()) {
      waking.add(pod.id());
    }
    List<SavedPod> resting = new ObjectArrayList<>();
    for (SavedPod saved : container.getParking().onDisk()) {
      // Entries that are not readable are skipped and are not counted in the total.
      if (saved.readable() && !waking.contains(saved.id())) {
        resting.add(saved);
      }
    }
    // Having no parked pods is not an error: it sends a message and returns 0.
    if (resting.isEmpty()) {
      source.sendSuccess(() -> Component.translatable("commands.sampphysics.parked.none"), false);
      return 0;
    }

    Vec3 from = source.getPosition();
    resting.sort(Comparator.comparingDouble((SavedPod p) -> p.pose().position()
        .distanceSquared(from.x, from.y, from.z)));
    // Capped at MOST_LISTED rows like list; the header and the return value use the full count.
    int shown = Math.min(resting.size(), MOST_LISTED);
    source.sendSuccess(() -> Component.translatable(shown < resting.size()
        ? "commands.sampphysics.parked.some" : "commands.sampphysics.parked.all", resting.size(), shown), false);
    for (SavedPod saved : resting.subList(0, shown)) {
      var p = saved.pose().position();
      // Only the suggested teleport is lifted by one block. The displayed Y stays the stored
      // value.
      String coords = number(p.x) + " " + number(p.y + 1.0) + " " + number(p.z);
      // Clicking suggests a teleport to one block above the stored center.
      source.sendSuccess(() -> Component.translatable("commands.sampphysics.parked.entry",
          saved.id().toString().substring(0, 8), number(p.x), number(p.y), number(p.z),
          number(p.distance(from.x, from.y, from.z))).withStyle(s -> s
          .withColor(ChatFormatting.AQUA)
          .withClickEvent(new ClickEvent.SuggestCommand("/tp @s " + coords))
          .withHoverEvent(new HoverEvent.ShowText(Component.translatable("commands.sampphysics.hint.go")))), false);
    }
    return resting.size();
  }

  /** A copy of {@code source} in the pod's level at {@code local}, with zero rotation. */
  private static CommandSourceStack placed(CommandSourceStack source, LivePod pod, Vec3 local)
  {
    // The issuer's other properties, such as its entity and permission level, carry over
    // unchanged; only level, position and rotation are replaced.
    return source.withLevel(pod.getLevel()).withPosition(local).withRotation(Vec2.ZERO);
  }

  /** One source per pod, at the center of its zone's middle block. */
  private static Collection<CommandSourceStack> podCenters(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    List<CommandSourceStack> result = new ObjectArrayList<>();
    for (LivePod pod : PodArgument.podsFrom(ctx, "pods")) {
      // atCenterOf adds 0.5 on each axis, so the source sits at the middle of the block rather
      // than at its corner.
      result.add(placed(source, pod, Vec3.atCenterOf(pod.zone().middleBlock())));
    }
    return result;
  }

  /** Fails unless the zone position {@code local} lies in the pod's own zone. */
  private static void mustBeInside(ServerPodGrid container, LivePod pod, Vec3 local) throws CommandSyntaxException
  {
    // The position is reduced to its block, then to its chunk, and the zone owning that chunk must
    // be this pod's zone instance. The comparison is by reference, not by equality.
    if (container.homeZone(ChunkPos.containing(BlockPos.containing(local))) != pod.zone()) {
      throw CommandBasics.NOT_IN_A_POD.create();
    }
  }

  /** One decimal, locale-independent. */
  private static String number(double value)
  {
    // Locale.ROOT always gives a dot as the decimal separator. For example, 12.345 becomes "12.3".
    return String.format(Locale.ROOT, "%.1f", value);
  }

  /**
   * One source per pod, at the world position of the issuer's zone position — the inverse of {@link #insidePods}. The issuer's position must lie
   * in the pod's own zone.
   */
  private static Collection<CommandSourceStack> outsidePods(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    ServerPodGrid container = CommandBasics.containerOrThrow(source);
    List<CommandSourceStack> result = new ObjectArrayList<>();
    for (LivePod pod : PodArgument.podsFrom(ctx, "pods")) {
      // The issuer is taken to stand in the zone already, so its position is checked unmapped and
      // then converted with toWorld.
      Vec3 zone = source.getPosition();
      mustBeInside(container, pod, zone);
      result.add(placed(source, pod, pod.pose().toWorld(zone)));
    }
    return result;
  }

  private static int remove(CommandContext<CommandSourceStack> ctx, boolean drop) throws CommandSyntaxException
  {
    // Parses the matched pods, optionally breaks their blocks, and marks each one for removal.
    Collection<LivePod> targets = PodArgument.podsFrom(ctx, "pods");
    // Fail when no pod matched.
    if (targets.isEmpty()) {
      throw CommandBasics.NO_PODS_MATCHED.create();
    }
    for (LivePod pod : targets) {
      if (drop) {
        // Blocks are broken before the pod is marked for removal, while the zone still belongs to
        // the pod.
        pod.zone().breakAllBlocks();
      }
      pod.markForRemoval();
    }
    final int count = targets.size();
    ctx.getSource().sendSuccess(() -> Component.translatable(drop
        ? "commands.sampphysics.remove.dropped" : "commands.sampphysics.remove", count), true);
    // Returns the number of matched pods, whether or not blocks were dropped.
    return count;
  }

  /** The first eight characters of the pod's UUID. */
  private static String shortId(LivePod pod)
  {
    // A UUID's canonical string starts with 8 hex characters before the first dash.
    return pod.id().toString().substring(0, 8);
  }

  /** Sets the pod's name; null clears it. */
  private static int rename(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException
  {
    LivePod pod = PodArgument.onePodFrom(ctx, "pod");
    // Passing null clears the name, as the clear literal does.
    pod.rename(name);
    // Messages name the pod by shortId rather than by label, so they stay readable after the name
    // changes.
    ctx.getSource().sendSuccess(() -> name == null
        ? Component.translatable("commands.sampphysics.name.cleared", shortId(pod))
        : Component.translatable("commands.sampphysics.name.set", shortId(pod), name), true);
    return 1;
  }

  private static int showKept(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    Collection<LivePod> found = PodArgument.podsFrom(ctx, "pods");
    ServerPodGrid container = CommandBasics.containerOrThrow(source);
    if (found.isEmpty()) {
      throw CommandBasics.NO_PODS_MATCHED.create();
    }
    int kept = 0;
    for (LivePod pod : found) {
      // Reports only the BY_COMMAND reason. A pod kept for another reason still shows as not kept
      // here.
      boolean stays = container.isKept(pod.id(), KeptReason.BY_COMMAND);
      kept += stays ? 1 : 0;
      source.sendSuccess(() -> Component.translatable(stays ? "commands.sampphysics.keeploaded.yes"
          : "commands.sampphysics.keeploaded.no", label(pod)), false);
    }
    // Returns how many of the matched pods are kept, not how many were shown.
    return kept;
  }

  private static int showName(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    LivePod pod = PodArgument.onePodFrom(ctx, "pod");
    String name = pod.name();
    ctx.getSource().sendSuccess(() -> name == null
        ? Component.translatable("commands.sampphysics.name.none", shortId(pod))
        : Component.translatable("commands.sampphysics.name.show", shortId(pod), name), false);
    // Returns 0 when the pod has no name, so execute store or a condition can tell named pods
    // apart.
    return name == null ? 0 : 1;
  }

  /** How many rows the listings show, nearest first. */
  private static final int MOST_LISTED = 20;

  /** Shows the mod version, the physics status and the number of loaded pods. */
  private static int status(CommandContext<CommandSourceStack> ctx)
  {
    CommandSourceStack source = ctx.getSource();
    // The version falls back to "?" when Fabric has no mod container with this id.
    String version = FabricLoader.getInstance().getModContainer("sampphysics")
        .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("?");
    ServerPodGrid container = PodGrid.forLevel(source.getLevel());
    // Status never fails: a level without a container reports 0 pods.
    int pods = container == null ? 0 : container.allPods().size();
    // Returns the number of loaded pods in the source's level.
    source.sendSuccess(() -> Component.translatable("commands.sampphysics.status", version, EngineHooks.physicsStatus, pods), false);
    return pods;
  }

  /** Stops every matched pod; fails when physics is off or no pod matched. */
  private static int stop(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
  {
    CommandSourceStack source = ctx.getSource();
    Collection<LivePod> found = PodArgument.podsFrom(ctx, "pods");
    // The physics check runs after parsing, so a bad selector is reported first.
    PodPhysics engine = PodPhysics.get(source.getLevel());
    if (engine == null) {
      throw NO_PHYSICS.create();
    }
    if (found.isEmpty()) {
      throw CommandBasics.NO_PODS_MATCHED.create();
    }
    // Each matched pod's motion is stopped in turn, and the command returns how many pods matched.
    for (LivePod pod : found) {
      pod.motion().stop();
    }
    source.sendSuccess(() -> Component.translatable("commands.sampphysics.stop", found.size()), true);
    return found.size();
  }
}
