// Stand-in for Minecraft's ServerLevel: a server-side level that ticks its entities and tracks them for players.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    public final ChunkMap chunkMap = new ChunkMap(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer m_7654_() { return server; }

    public Entity m_8791_(UUID id) {
        return portal_getEntityLookup().m_142694_(id);
    }

    /**
     * Ticks every live entity wherever it is; Minecraft ticks only entities in entity-ticking
     * chunks.
     */
    public void tickEntities() {
        for (Entity entity : portal_getEntityLookup().m_142273_()) {
            if (!entity.m_213877_()) entity.m_8119_();
        }
    }
}
