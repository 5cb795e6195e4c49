// Stand-in for Immersive Portals' ChunkLoader: the square of chunks within a radius of a centre chunk.
package qouteall.imm_ptl.core.chunk_loading;

public record ChunkLoader(DimensionalChunkPos center, int radius) {
}
