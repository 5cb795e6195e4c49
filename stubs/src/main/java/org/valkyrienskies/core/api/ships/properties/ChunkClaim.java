// Stand-in for Valkyrien Skies' ChunkClaim: the rectangle of yard chunks a ship owns, bounds inclusive.
package org.valkyrienskies.core.api.ships.properties;

public class ChunkClaim {
    private final int xStart;
    private final int zStart;
    private final int xEnd;
    private final int zEnd;

    public ChunkClaim(int xStart, int zStart, int xEnd, int zEnd) {
        this.xStart = xStart;
        this.zStart = zStart;
        this.xEnd = xEnd;
        this.zEnd = zEnd;
    }

    public int getXStart() { return xStart; }
    public int getZStart() { return zStart; }
    public int getXEnd() { return xEnd; }
    public int getZEnd() { return zEnd; }

    public boolean contains(int chunkX, int chunkZ) {
        return chunkX >= xStart && chunkX <= xEnd && chunkZ >= zStart && chunkZ <= zEnd;
    }
}
