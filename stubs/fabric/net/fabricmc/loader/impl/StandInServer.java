// Stand-in for Fabric Loader and a dedicated server's console: starts the mods, one world, one operator, commands from stdin; no more.
package net.fabricmc.loader.impl;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.players.NameAndId;

public final class StandInServer {
    private StandInServer() {
    }

    /** Argument: the world folder (a fresh temp folder when none, null or blank). The mod reads -Dsampphysics.* itself. */
    public static void main(String[] args) throws IOException {
        Path world = args.length > 0 && args[0] != null && !args[0].isBlank()
                ? Path.of(args[0]) : Files.createTempDirectory("sampphysics-server").resolve("world");
        run(world, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        System.exit(0);
    }

    /** Runs the whole session: start, one player, every command line of {@code in}, stop. */
    public static void run(Path world, BufferedReader in, PrintStream out) throws IOException {
        Files.createDirectories(world);
        if (System.getProperty("fabric.configDir") == null) {
            System.setProperty("fabric.configDir", world.toAbsolutePath().resolveSibling("config").toString());
        }
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);

        MinecraftServer server = new MinecraftServer(world);
        // Listeners get a null build context here, while Fabric API passes a CommandBuildContext
        // built from the server's registries.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommandDispatcher(), null, true);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);

        ClasspathResourceManager data = ClasspathResourceManager.forWorld(StandInServer.class.getClassLoader(), world);
        ResourceLoader.get(PackType.SERVER_DATA).reloadListeners().values().forEach(listener -> listener.reload(data));
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, data, true);

        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(level, new NameAndId(UUID.randomUUID(), "Operator"), 4) {
            @Override
            public void sendSystemMessage(Component message) {
                boolean failure = message instanceof MutableComponent m && m.getStyle().color() == ChatFormatting.RED;
                out.println((failure ? "error: " : "") + message.getString());
            }
        };
        player.connection = new ServerGamePacketListenerImpl() {
            @Override
            public void send(Packet<?> packet) {
                // Each packet is printed to out rather than encoded and sent to a client as a real
                // connection would.
                print(packet, out);
            }
        };
        level.addNewPlayer(player);
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.invoker().onSyncDataPackContents(player, true);

        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            try {
                server.getCommandDispatcher().execute(line.startsWith("/") ? line.substring(1) : line,
                        player.createCommandSourceStack());
            } catch (CommandSyntaxException mistake) {
                out.println("error: " + mistake.getMessage());
            } catch (RuntimeException broken) {
                out.println("error: " + broken);
            }
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        out.flush();
    }

    // One line per payload, with its type id and encoded size; bundles are opened.
    private static void print(Packet<?> packet, PrintStream out) {
        if (packet instanceof ClientboundBundlePacket bundle) {
            bundle.subPackets().forEach(inner -> print(inner, out));
        } else if (packet instanceof ClientboundCustomPayloadPacket(CustomPacketPayload payload)) {
            StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(payload.type());
            ByteBuf bytes = Unpooled.buffer();
            if (codec != null) {
                codec.encode(new FriendlyByteBuf(bytes), payload);
            }
            out.println("payload " + payload.type().id() + " (" + bytes.readableBytes() + " bytes)");
        } else {
            out.println("packet " + packet.getClass().getSimpleName());
        }
    }
}
