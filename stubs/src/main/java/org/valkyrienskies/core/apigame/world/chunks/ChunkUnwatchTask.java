// Stand-in for Valkyrien Skies' ChunkUnwatchTask: a ship chunk that players need unwatching.
package org.valkyrienskies.core.apigame.world.chunks;

import java.util.List;

import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.util.MinecraftPlayer;

public class ChunkUnwatchTask extends ChunkTask {
    public ChunkUnwatchTask(ServerShip ship, int chunkX, int chunkZ, List<MinecraftPlayer> players) {
        super(ship, chunkX, chunkZ, players);
    }

    public List<MinecraftPlayer> getPlayersNeedUnwatching() { return players; }
}
