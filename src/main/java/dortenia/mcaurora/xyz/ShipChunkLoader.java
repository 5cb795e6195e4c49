package dortenia.mcaurora.xyz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.chunk_loading.DimensionalChunkPos;

/**
 * Loads one ship's chunks for the players that watch the ship: each held chunk is an Immersive
 * Portals chunk loader of radius 0 in the ship's dimension, given to every held player.
 */
public class ShipChunkLoader {
    private final ResourceKey<Level> dimension;
    /** Keyed by ChunkPos long. */
    private final Map<Long, ChunkLoader> chunks = new HashMap<>();
    private final Set<ServerPlayer> players = new HashSet<>();

    public ShipChunkLoader(ServerShip ship) {
        dimension = VSGameUtilsKt.getResourceKey(ship.getChunkClaimDimension());
    }

    public void addChunk(long chunkPos) {
        if (chunks.containsKey(chunkPos)) return;
        ChunkLoader loader = new ChunkLoader(
            new DimensionalChunkPos(dimension, ChunkPos.m_45592_(chunkPos), ChunkPos.m_45602_(chunkPos)), 0);
        chunks.put(chunkPos, loader);
        players.forEach(player -> PortalAPI.addChunkLoaderForPlayer(player, loader));
    }

    /** Players still watching keep the chunk; removePlayer takes it from the players an unwatch task names. */
    public void removeChunk(long chunkPos) {
        if (players.isEmpty()) chunks.remove(chunkPos);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) chunks.values().forEach(loader -> PortalAPI.addChunkLoaderForPlayer(player, loader));
    }

    public boolean hasPlayers() {
        return !players.isEmpty();
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) chunks.values().forEach(loader -> PortalAPI.removeChunkLoaderForPlayer(player, loader));
    }
}
