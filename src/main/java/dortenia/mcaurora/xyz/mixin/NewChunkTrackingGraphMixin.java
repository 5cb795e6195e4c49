package dortenia.mcaurora.xyz.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.api.ships.properties.ChunkClaim;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.util.VectorConversionsMCKt;

import qouteall.imm_ptl.core.chunk_loading.NewChunkTrackingGraph;

@Pseudo
@Mixin(
    value = NewChunkTrackingGraph.class,
    remap = false
)
public abstract class NewChunkTrackingGraphMixin {
    /**
     * Keys of the records this mixin added for each player and still holds; cleanup looks only at
     * these keys.
     */
    @Unique
    private static final Map<ServerPlayer, Set<Long>> vsipAddedChunks = new HashMap<>();

    /** The dimension each player's stored keys were added in. */
    @Unique
    private static final Map<ServerPlayer, ResourceKey<Level>> vsipAddedDimensions = new HashMap<>();

    /**
     * Mixin links this shadow to the target's own static method, so the null body is never run.
     */
    @Shadow
    private static Long2ObjectOpenHashMap<Object2ObjectOpenHashMap<ServerPlayer, NewChunkTrackingGraph.PlayerWatchRecord>> getDimChunkWatchRecords(
        ResourceKey<Level> dim) {
        return null;
    }

    /**
     * Makes the player watch the world chunks covered by the ship managing the player's position,
     * and drops the watches added on an earlier update that are no longer covered.
     */
    @Inject(
        method = "updateForPlayer",
        at = @At("TAIL")
    )
    private static void addShipPlayerWatch(ServerPlayer player, CallbackInfo ci) {
        Level world = player.m_20193_();
        ResourceKey<Level> dim = world.m_46472_();
        Long2ObjectOpenHashMap<Object2ObjectOpenHashMap<ServerPlayer, NewChunkTrackingGraph.PlayerWatchRecord>> dimChunkWatchRecords =
            getDimChunkWatchRecords(
                dim
            );
        // No record map for this dimension: nothing is added or removed, and the stored set stays
        // as it was.
        if (dimChunkWatchRecords == null) {
            return;
        }

        // Read before building the new set so cleanup can compare the previous keys with the
        // current ones.
        Set<Long> oldRecords = vsipAddedChunks.getOrDefault(
            player,
            Collections.emptySet()
        );
        ResourceKey<Level> oldDim = vsipAddedDimensions.getOrDefault(player, dim);
        Set<Long> records = new HashSet<>();

        Ship ship = VSGameUtilsKt.getShipManagingPos(world, player.m_20183_());
        // Watch the world chunk under the center of every chunk claimed by the ship
        if (ship != null) {
            ChunkClaim claim = ship.getChunkClaim();
            for (int x = claim.getXStart(); x <= claim.getXEnd(); x++) {
                for (int z = claim.getZStart(); z <= claim.getZEnd(); z++) {
                    // Block center of a claimed chunk in ship space at a fixed height; for
                    // example, x = 3 gives 3 * 16 + 8 = 56.
                    Vec3i tileCenter = new Vec3i(
                        x * 16 + 8,
                        64,
                        z * 16 + 8
                    );
                    Vec3 centerPos = VectorConversionsMCKt.toMinecraft(ship.getShipToWorld().transformPosition(VectorConversionsMCKt.toJOMLD(
                        tileCenter)));
                    long chunkPos = ChunkPos.m_45589_(
                        SectionPos.m_175552_(centerPos.m_7096_()),
                        SectionPos.m_175552_(centerPos.m_7094_())
                    );
                    // Kept in the new set when this mixin added the record on an earlier update, so
                    // cleanup does not drop it.
                    if (oldDim.equals(dim) && oldRecords.contains(chunkPos)) records.add(chunkPos);

                    Object2ObjectOpenHashMap<ServerPlayer, NewChunkTrackingGraph.PlayerWatchRecord> map =
                        dimChunkWatchRecords.get(chunkPos);

                    if (map == null) {
                        map = new Object2ObjectOpenHashMap<>();
                        dimChunkWatchRecords.put(chunkPos, map);
                    }

                    // An existing record for this player is left untouched, and cleanup never drops
                    // a record that this mixin did not add.
                    if (!map.containsKey(player)) {
                        records.add(chunkPos);
                        NewChunkTrackingGraph.PlayerWatchRecord record = new NewChunkTrackingGraph.PlayerWatchRecord(
                            player,
                            dim,
                            chunkPos,
                            0,
                            0,
                            true,
                            true
                        );

                        map.put(player, record);
                    }
                }
            }
        }

        // Cleanup, in the dimension the old keys were added in
        var oldDimChunkWatchRecords = getDimChunkWatchRecords(oldDim);
        for (Long i : oldRecords) {
            if (oldDim.equals(dim) && records.contains(i)) continue;

            // The cast unboxes the key for the primitive-long lookup.
            var map = oldDimChunkWatchRecords.get((long) i);
            if (map == null) continue;

            map.remove(player);
            // Empty per-chunk maps are removed so only watched chunks keep an entry.
            if (map.isEmpty()) {
                oldDimChunkWatchRecords.remove((long) i);
            }
        }

        // With no ship this set is empty, so every watch from the previous update has been dropped
        // above.
        vsipAddedChunks.put(player, records);
        vsipAddedDimensions.put(player, dim);
    }
}
