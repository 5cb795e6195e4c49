// Stand-in for Immersive Portals' chunk tracking graph: per-dimension watch records by chunk and player.
package qouteall.imm_ptl.core.chunk_loading;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class NewChunkTrackingGraph {
    public static class PlayerWatchRecord {
        public final ServerPlayer player;
        public final ResourceKey<Level> dimension;
        public final long chunkPos;
        public final int lastWatchTime;
        public final int distanceToSource;
        public final boolean isDirectLoading;
        public final boolean isLoadedToPlayer;

        public PlayerWatchRecord(ServerPlayer player, ResourceKey<Level> dimension, long chunkPos, int lastWatchTime,
                                 int distanceToSource, boolean isDirectLoading, boolean isLoadedToPlayer) {
            this.player = player;
            this.dimension = dimension;
            this.chunkPos = chunkPos;
            this.lastWatchTime = lastWatchTime;
            this.distanceToSource = distanceToSource;
            this.isDirectLoading = isDirectLoading;
            this.isLoadedToPlayer = isLoadedToPlayer;
        }
    }

    private static final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<Object2ObjectOpenHashMap<ServerPlayer, PlayerWatchRecord>>> data = new HashMap<>();
    private static final Map<ServerPlayer, Set<ChunkLoader>> playerChunkLoaders = new HashMap<>();
    /** The chunks each player's own loaders gave it on its last update. */
    private static final Map<ServerPlayer, Set<DimensionalChunkPos>> loaderChunks = new HashMap<>();

    private static Long2ObjectOpenHashMap<Object2ObjectOpenHashMap<ServerPlayer, PlayerWatchRecord>> getDimChunkWatchRecords(
        ResourceKey<Level> dimension) {
        return data.get(dimension);
    }

    public static Set<ChunkLoader> getPlayerChunkLoaders(ServerPlayer player) {
        return playerChunkLoaders.computeIfAbsent(player, p -> new LinkedHashSet<>());
    }

    /** The players watching that chunk, with their records; null when none does. */
    public static Map<ServerPlayer, PlayerWatchRecord> getChunkRecords(ResourceKey<Level> dimension, int x, int z) {
        var records = getDimChunkWatchRecords(dimension);
        return records == null ? null : records.get(ChunkPos.m_45589_(x, z));
    }

    /**
     * Rebuilds the player's records from the view around its own chunk and the chunk loaders added for it. Records are
     * kept only in dimensions that the server has loaded.
     */
    public static void updateForPlayer(ServerPlayer player) {
        Map<DimensionalChunkPos, Integer> wanted = new LinkedHashMap<>();
        ChunkPos own = player.m_146902_();
        addChunks(wanted, new ChunkLoader(new DimensionalChunkPos(player.m_9236_().m_46472_(), own.f_45578_, own.f_45579_),
            player.f_8924_.viewDistance));
        for (ChunkLoader loader : getPlayerChunkLoaders(player)) addChunks(wanted, loader);

        for (DimensionalChunkPos pos : loaderChunks.getOrDefault(player, Set.of())) {
            var records = getDimChunkWatchRecords(pos.dimension());
            if (records == null || wanted.containsKey(pos)) continue;
            long key = ChunkPos.m_45589_(pos.x(), pos.z());
            var map = records.get(key);
            if (map == null) continue;
            map.remove(player);
            if (map.isEmpty()) records.remove(key);
        }
        wanted.forEach((pos, distance) -> {
            if (player.f_8924_.m_129880_(pos.dimension()) == null) return;
            long key = ChunkPos.m_45589_(pos.x(), pos.z());
            // Every record here gets a watch time of 0 and both flags true, and putIfAbsent keeps
            // a record's first distance. Immersive Portals keeps the game time of the last watch
            // in that field, and sets the loaded flag only once the chunk has been sent.
            data.computeIfAbsent(pos.dimension(), d -> new Long2ObjectOpenHashMap<>())
                .computeIfAbsent(key, k -> new Object2ObjectOpenHashMap<>())
                .putIfAbsent(player, new PlayerWatchRecord(player, pos.dimension(), key, 0, distance, true, true));
        });
        loaderChunks.put(player, wanted.keySet());
    }

    private static void addChunks(Map<DimensionalChunkPos, Integer> wanted, ChunkLoader loader) {
        DimensionalChunkPos c = loader.center();
        for (int dx = -loader.radius(); dx <= loader.radius(); dx++) {
            for (int dz = -loader.radius(); dz <= loader.radius(); dz++) {
                wanted.merge(new DimensionalChunkPos(c.dimension(), c.x() + dx, c.z() + dz),
                    Math.max(Math.abs(dx), Math.abs(dz)), Math::min);
            }
        }
    }
}
