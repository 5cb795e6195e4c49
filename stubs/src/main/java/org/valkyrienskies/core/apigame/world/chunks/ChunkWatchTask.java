// Stand-in for Valkyrien Skies' ChunkWatchTask: a ship chunk that players need watching.
package org.valkyrienskies.core.apigame.world.chunks;

import java.util.List;

import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.util.MinecraftPlayer;

public class ChunkWatchTask {
    private final ServerShip ship;
    private final int chunkX;
    private final int chunkZ;
    private final List<MinecraftPlayer> players;

    public ChunkWatchTask(ServerShip ship, int chunkX, int chunkZ, List<MinecraftPlayer> players) {
        this.ship = ship;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.players = players;
    }

    public ServerShip getShip() { return ship; }
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }
    public List<MinecraftPlayer> getPlayersNeedWatching() { return players; }
}
