// Stand-in for what Valkyrien Skies' chunk watch and unwatch tasks share: a ship chunk and the players it concerns.
package org.valkyrienskies.core.apigame.world.chunks;

import java.util.List;

import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.util.MinecraftPlayer;

public abstract class ChunkTask {
    private final ServerShip ship;
    private final int chunkX;
    private final int chunkZ;
    protected final List<MinecraftPlayer> players;

    protected ChunkTask(ServerShip ship, int chunkX, int chunkZ, List<MinecraftPlayer> players) {
        this.ship = ship;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.players = players;
    }

    public ServerShip getShip() { return ship; }
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }
}
