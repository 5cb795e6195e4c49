// Stand-in for Valkyrien Skies' ChunkWatchTask: a ship chunk that players need watching.
package org.valkyrienskies.core.apigame.world.chunks;

import java.util.List;

import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.util.MinecraftPlayer;

public class ChunkWatchTask extends ChunkTask {
    public ChunkWatchTask(ServerShip ship, int chunkX, int chunkZ, List<MinecraftPlayer> players) {
        super(ship, chunkX, chunkZ, players);
    }

    public List<MinecraftPlayer> getPlayersNeedWatching() { return players; }
}
