// Stand-in for the Minecraft server: its levels, players, ship world and the tick that drives them.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.valkyrienskies.core.apigame.world.ServerShipWorldCore;
import org.valkyrienskies.mod.common.world.ChunkManagement;

import qouteall.imm_ptl.core.chunk_loading.NewChunkTrackingGraph;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    public final List<ServerPlayer> players = new ArrayList<>();
    public final ServerShipWorldCore shipObjectWorld = new ServerShipWorldCore(players);
    /** View distance in chunks. */
    public int viewDistance = 2;

    @SafeVarargs
    public MinecraftServer(ResourceKey<Level>... dimensions) {
        for (ResourceKey<Level> dimension : dimensions) levels.put(dimension, new ServerLevel(this, dimension));
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /**
     * Runs just these four steps, in this order; Minecraft's server tick also does saving,
     * networking and much other work.
     */
    public void tickServer() {
        for (ServerLevel level : levels.values()) level.tickEntities();
        ChunkManagement.tickChunkLoading(shipObjectWorld, this);
        for (ServerPlayer player : players) NewChunkTrackingGraph.updateForPlayer(player);
        for (ServerLevel level : levels.values()) level.chunkMap.tick(players);
    }
}
