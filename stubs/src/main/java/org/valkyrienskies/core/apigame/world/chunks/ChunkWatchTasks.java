// Stand-in for Valkyrien Skies' ChunkWatchTasks: one tick's watch and unwatch tasks.
package org.valkyrienskies.core.apigame.world.chunks;

import java.util.List;

public class ChunkWatchTasks {
    private final List<ChunkWatchTask> watchTasks;
    private final List<ChunkUnwatchTask> unwatchTasks;

    public ChunkWatchTasks(List<ChunkWatchTask> watchTasks, List<ChunkUnwatchTask> unwatchTasks) {
        this.watchTasks = watchTasks;
        this.unwatchTasks = unwatchTasks;
    }

    public List<ChunkWatchTask> getWatchTasks() { return watchTasks; }
    public List<ChunkUnwatchTask> getUnwatchTasks() { return unwatchTasks; }
}
