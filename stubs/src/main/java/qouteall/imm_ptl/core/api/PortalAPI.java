// Stand-in for Immersive Portals' public API: chunk loaders given to players.
package qouteall.imm_ptl.core.api;

import net.minecraft.server.level.ServerPlayer;

import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.chunk_loading.NewChunkTrackingGraph;

public class PortalAPI {
    public static void addChunkLoaderForPlayer(ServerPlayer player, ChunkLoader chunkLoader) {
        NewChunkTrackingGraph.getPlayerChunkLoaders(player).add(chunkLoader);
    }

    public static void removeChunkLoaderForPlayer(ServerPlayer player, ChunkLoader chunkLoader) {
        NewChunkTrackingGraph.getPlayerChunkLoaders(player).remove(chunkLoader);
    }
}
