// Stand-in for Valkyrien Skies' server ship world: its ships, and chunk watch tasks for players near them.
package org.valkyrienskies.core.apigame.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.QueryableShipData;
import org.valkyrienskies.core.api.ships.properties.ChunkClaim;
import org.valkyrienskies.core.apigame.world.chunks.ChunkUnwatchTask;
import org.valkyrienskies.core.apigame.world.chunks.ChunkWatchTask;
import org.valkyrienskies.core.apigame.world.chunks.ChunkWatchTasks;
import org.valkyrienskies.core.impl.game.ships.ShipDataCommon;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.util.MinecraftPlayer;

/**
 * In this stub ServerShipWorldCore is a concrete class built on a list of players, and chunk
 * watching follows a simple distance rule; in Valkyrien Skies it is an interface.
 */
public class ServerShipWorldCore {
    /** Players within this many blocks of a ship watch its chunks. */
    public double watchDistance = 128;
    private final List<ServerPlayer> players;
    private final QueryableShipData<ShipDataCommon> ships = new QueryableShipData<>();
    private final Map<ShipDataCommon, Set<ServerPlayer>> watchers = new HashMap<>();
    public Iterable<ChunkWatchTask> executedWatchTasks = List.of();
    public Iterable<ChunkUnwatchTask> executedUnwatchTasks = List.of();

    public ServerShipWorldCore(List<ServerPlayer> players) {
        this.players = players;
    }

    public QueryableShipData<ShipDataCommon> getAllShips() {
        return ships;
    }

    public ChunkWatchTasks getChunkWatchTasks() {
        List<ChunkWatchTask> watch = new ArrayList<>();
        List<ChunkUnwatchTask> unwatch = new ArrayList<>();
        for (ShipDataCommon ship : ships) {
            Set<ServerPlayer> watching = watchers.getOrDefault(ship, Set.of());
            List<MinecraftPlayer> arriving = new ArrayList<>();
            List<MinecraftPlayer> leaving = new ArrayList<>();
            for (ServerPlayer player : players) {
                boolean near = isNear(player, ship);
                if (near && !watching.contains(player)) arriving.add(new MinecraftPlayer(player));
                if (!near && watching.contains(player)) leaving.add(new MinecraftPlayer(player));
            }
            ChunkClaim claim = ship.getChunkClaim();
            for (int x = claim.getXStart(); x <= claim.getXEnd(); x++) {
                for (int z = claim.getZStart(); z <= claim.getZEnd(); z++) {
                    if (!arriving.isEmpty()) watch.add(new ChunkWatchTask(ship, x, z, arriving));
                    if (!leaving.isEmpty()) unwatch.add(new ChunkUnwatchTask(ship, x, z, leaving));
                }
            }
        }
        return new ChunkWatchTasks(watch, unwatch);
    }

    private boolean isNear(ServerPlayer player, ShipDataCommon ship) {
        Vector3dc at = ship.getPosition();
        return VSGameUtilsKt.getDimensionId(player.m_9236_()).equals(ship.getChunkClaimDimension())
            && player.m_20182_().m_82554_(new Vec3(at.x(), at.y(), at.z())) <= watchDistance;
    }

    public void setExecutedChunkWatchTasks(Iterable<ChunkWatchTask> watchTasks, Iterable<ChunkUnwatchTask> unwatchTasks) {
        executedWatchTasks = watchTasks;
        executedUnwatchTasks = unwatchTasks;
        for (ChunkWatchTask task : watchTasks) {
            Set<ServerPlayer> watching = watchers.computeIfAbsent((ShipDataCommon) task.getShip(), s -> new HashSet<>());
            task.getPlayersNeedWatching().forEach(p -> watching.add((ServerPlayer) p.getPlayerEntityReference().get()));
        }
        for (ChunkUnwatchTask task : unwatchTasks) {
            Set<ServerPlayer> watching = watchers.getOrDefault((ShipDataCommon) task.getShip(), new HashSet<>());
            task.getPlayersNeedUnwatching().forEach(p -> watching.remove((ServerPlayer) p.getPlayerEntityReference().get()));
        }
    }
}
