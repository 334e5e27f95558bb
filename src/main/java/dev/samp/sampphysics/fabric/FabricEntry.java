/*
 * Starts the mod's subsystems and attaches them to command, data-reload and server-lifecycle
 * events. Both entry points check the static started flag. That flag is set before any work is
 * done, so a repeated call returns at once. Startup runs in a fixed order: the engine first, then
 * stats, reactions and data listeners, then the command argument and commands, then the update
 * check, and last the lifecycle handlers. At server start, world changes are loaded before the
 * block data and reaction tables are rebuilt. Those changes are released on stop and reapplied
 * after each successful data pack reload.
 */
package dev.samp.sampphysics.fabric;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.EngineEvents;
import dev.samp.sampphysics.api.UpdateChecker;
import dev.samp.sampphysics.bridge.LibraryFile;
import dev.samp.sampphysics.commands.PodArgument;
import dev.samp.sampphysics.commands.PodCommands;
import dev.samp.sampphysics.physics.blocks.BlockData;
import dev.samp.sampphysics.physics.blocks.WorldChanges;
import dev.samp.sampphysics.physics.reactions.BuiltInReactions;
import dev.samp.sampphysics.physics.reactions.ReactionTable;
import dev.samp.sampphysics.riders.PunchStats;
import dev.samp.sampphysics.save.WorldMarker;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.ArgumentTypeRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;

/**
 * Starts everything the mod does, once. Whichever caller comes first does the
 * starting, and the rest find it done.
 */
public final class FabricEntry implements ModInitializer {

    /**
     * Shared by both entry points. It is never cleared, so once it is true every later call does
     * nothing.
     */
    private static boolean started;

    /** Start if nothing else has. Safe to call as often as needed. */
    public static synchronized void ensureStarted() {
        // A fresh instance is created only because onInitialize is an instance method; the flag is
        // static, so which instance runs the startup makes no difference.
        if (!started) {
            new FabricEntry().onInitialize();
        }
    }

    @Override
    public synchronized void onInitialize() {
        if (started) {
            return;
        }
        // The flag is set before the steps below run, so if one of them throws, later calls still
        // return early instead of running the steps again.
        started = true;

        Engine.init();
        PunchStats.register();
        BuiltInReactions.register();
        // The data listeners are registered here, before any server starts, so the block and
        // reaction files are read on the first data load.
        registerDataListeners();

        // The pod argument type is registered under the id built by Engine.idOf, and this happens
        // before commands are registered so that PodCommands can use PodArgument.
        ArgumentTypeRegistry.registerArgumentType(
                Engine.idOf("pod"), PodArgument.class, new PodArgument.Info());
        // The callback ignores the registration context and environment, so the same commands are
        // registered for every dispatcher.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, context, environment) -> PodCommands.register(dispatcher));

        UpdateChecker.startForSampPhysics(Engine.LOGGER);

        // Fabric fires this handler both when a player joins and after a data pack reload; joined
        // tells the two cases apart.
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.register((player, joined) -> {
            EngineEvents.sendSharedData(player);
            // The warning about the missing physics library is sent only on join, not again on
            // every reload.
            if (joined && !LibraryFile.available()) {
                player.sendSystemMessage(Component.translatableWithFallback(
                        "sampphysics.physics_off",
                        "SampPhysics could not load its physics library on this computer,"
                                + " so coasters and pods will not move. Nothing is lost."
                                + " The log has the details.")
                        .withStyle(ChatFormatting.RED));
            }
            if (joined) {
                WorldMarker.tellOnJoin(player);
            }
        });
        // Fabric calls SERVER_STARTING handlers in the order they were registered, so
        // WorldMarker.atStart runs before world changes are loaded.
        ServerLifecycleEvents.SERVER_STARTING.register(WorldMarker::atStart);
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            WorldChanges.atStart(server);
            // The block data and reaction tables are rebuilt only after WorldChanges.atStart has
            // run for this server.
            BlockData.rebuild();
            ReactionTable.rebuild();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> WorldChanges.atStop());
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> {
            // A failed reload leaves the world changes as they were.
            if (success) {
                WorldChanges.reapply(server);
            }
        });
    }

    private static void registerDataListeners() {
        // Four listeners go on the server data loader: three for block data and one for the
        // reaction files.
        ResourceLoader serverData = ResourceLoader.get(PackType.SERVER_DATA);
        serverData.registerReloadListener(BlockData.VALUES_ID, BlockData.VALUES);
        serverData.registerReloadListener(BlockData.MATERIALS_ID, BlockData.MATERIALS);
        serverData.registerReloadListener(BlockData.FLOATING_ID, BlockData.FLOATING);
        serverData.registerReloadListener(ReactionTable.FILES_ID, ReactionTable.FILES);
    }
}
