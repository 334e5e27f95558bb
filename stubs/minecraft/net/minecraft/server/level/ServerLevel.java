// Stand-in for the game: only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

public class ServerLevel extends Level {
    // Private in the game; the mod reaches it (access widener).
    public PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>();

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();

    protected ServerLevel() { this(null, Level.OVERWORLD, null); }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ServerChunkCache chunkSource) {
        this.server = server;
        this.dimension = dimension;
        this.chunkSource = chunkSource;
    }

    public MinecraftServer getServer() { return server; }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    public List<ServerPlayer> players() { return players; }

    public ServerPlayer getPlayerByUUID(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> test) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (test.test(player)) found.add(player);
        }
        return found;
    }

    /** Puts a player in this level and in the server's player list. */
    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        if (server != null) server.getPlayerList().getPlayers().add(player);
    }

    /**
     * These four do nothing here, unlike the game, which adds the entity, ticks or unloads the
     * chunk, or updates points of interest.
     */
    public void addDuringTeleport(Entity entity) {}

    public void startTickingChunk(LevelChunk chunk) {}

    public void unload(LevelChunk chunk) {}

    public void updatePOIOnBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {}

    /**
     * Sends nothing and returns 0 here; the game returns how many players it sent the particles
     * to.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double spreadX, double spreadY, double spreadZ, double speed) {
        return 0;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(); }
}
