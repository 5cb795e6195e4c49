// Stand-in for Minecraft's ChunkRenderDispatcher, the chunk builder; it builds nothing here.
package net.minecraft.client.renderer.chunk;

public class ChunkRenderDispatcher {
    public static class RenderChunk {
    }
}
