/*
 * Overwrites the ship chunk-loading tick so that each pending watch and unwatch task is applied to
 * a ShipChunkLoader kept per ship in a static map, and then reports both task lists back to the
 * core as executed. Watch tasks run before unwatch tasks in the same tick, so a chunk that is both
 * watched and unwatched in one tick ends up removed. A map entry lasts until an unwatch task
 * leaves its loader with no players.
 */
package dortenia.mcaurora.xyz.mixin;

import java.util.HashMap;

import dortenia.mcaurora.xyz.ShipChunkLoader;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.apigame.world.ServerShipWorldCore;
import org.valkyrienskies.core.apigame.world.chunks.ChunkWatchTasks;
import org.valkyrienskies.mod.common.util.MinecraftPlayer;
import org.valkyrienskies.mod.common.world.ChunkManagement;

/**
 * Replaces VS chunk loading: ship chunk watch/unwatch tasks are handed to a
 * per-ship ShipChunkLoader instead.
 */
@Mixin(value = ChunkManagement.class, remap = false)
public class ChunkManagmentMixin {
    /**
     * Holds one loader per ship across ticks. Entries are created here on demand and dropped once
     * an unwatch task leaves the loader with no player.
     */
    private static HashMap<ServerShip, ShipChunkLoader> shipChunkLoader = new HashMap<>();

/**
 * @reason Route ship chunk watch tasks through ShipChunkLoader
 */
     @Overwrite
    public static final void tickChunkLoading(@NotNull ServerShipWorldCore core, @NotNull MinecraftServer server) {
        ChunkWatchTasks chunkWatchTasks = core.getChunkWatchTasks();

        chunkWatchTasks.getWatchTasks().forEach(task -> {
            // getOrDefault builds a new loader for every task, even when one is already stored.
            // The put keeps whichever loader came back, so an existing loader is reused.
            ShipChunkLoader cl = shipChunkLoader.getOrDefault(task.getShip(), new ShipChunkLoader(task.getShip()));
            shipChunkLoader.put(task.getShip(), cl);
            cl.addChunk(new ChunkPos(task.getChunkX(), task.getChunkZ()).m_45588_());
            task.getPlayersNeedWatching().forEach(player -> {
                // Players whose entity reference has been cleared come back as null and are
                // skipped.
                ServerPlayer p = (ServerPlayer) ((MinecraftPlayer) player).getPlayerEntityReference().get();
                if (p != null) cl.addPlayer(p);
            });
        });

        chunkWatchTasks.getUnwatchTasks().forEach(task -> {
            ShipChunkLoader cl = shipChunkLoader.getOrDefault(task.getShip(), new ShipChunkLoader(task.getShip()));
            shipChunkLoader.put(task.getShip(), cl);
            cl.removeChunk(new ChunkPos(task.getChunkX(), task.getChunkZ()).m_45588_());
            task.getPlayersNeedUnwatching().forEach(player -> {
                ServerPlayer p = (ServerPlayer) ((MinecraftPlayer) player).getPlayerEntityReference().get();
                if (p != null) cl.removePlayer(p);
            });
            // An unwatch task for a ship with no map entry still creates a loader, and that loader
            // is dropped here at once if it holds no players.
            if (!cl.hasPlayers()) shipChunkLoader.remove(task.getShip());
        });

        core.setExecutedChunkWatchTasks(chunkWatchTasks.getWatchTasks(), chunkWatchTasks.getUnwatchTasks());
    }
}
