// Stand-in for the game: only what this mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final TickRateManager tickRateManager = new TickRateManager();

    protected MinecraftServer() { this(Path.of(".")); }

    /** A server on the world folder, with its overworld. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new ServerChunkCache(new SavedDataStorage())));
    }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()).normalize(); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public PlayerList getPlayerList() { return playerList; }

    /** The server's command tree (the game keeps it in its Commands). */
    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() { return commands; }

    public TickRateManager tickRateManager() { return tickRateManager; }

    /**
     * Runs the task at once on the caller's thread; the game queues it for the server thread when
     * called from another thread.
     */
    public void execute(Runnable task) { task.run(); }
}
