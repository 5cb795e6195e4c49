// Stand-in for Minecraft's ViewArea: its level, section rows, chunk builder and the ship render-chunk map that Valkyrien Skies adds.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.world.level.Level;

public class ViewArea {
    private final Level level;
    private final int chunkGridSizeY;
    private final ChunkRenderDispatcher chunkRenderDispatcher;
    private Long2ObjectMap<ChunkRenderDispatcher.RenderChunk[]> vs$shipRenderChunks = new Long2ObjectOpenHashMap<>();

    public ViewArea(ChunkRenderDispatcher dispatcher, Level level) {
        this.chunkRenderDispatcher = dispatcher;
        this.level = level;
        this.chunkGridSizeY = level.m_151559_();
    }
}
