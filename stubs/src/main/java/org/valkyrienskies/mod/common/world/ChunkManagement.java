// Stand-in for Valkyrien Skies' ChunkManagement, whose chunk loading vsip overwrites; this body only reports the tasks done.
package org.valkyrienskies.mod.common.world;

import net.minecraft.server.MinecraftServer;

import org.valkyrienskies.core.apigame.world.ServerShipWorldCore;
import org.valkyrienskies.core.apigame.world.chunks.ChunkWatchTasks;

public class ChunkManagement {
    public static final void tickChunkLoading(ServerShipWorldCore core, MinecraftServer server) {
        ChunkWatchTasks tasks = core.getChunkWatchTasks();
        core.setExecutedChunkWatchTasks(tasks.getWatchTasks(), tasks.getUnwatchTasks());
    }
}
