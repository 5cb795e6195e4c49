// Stand-in for Minecraft's ChunkMap: which players each entity of a level is sent to.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    public final Map<Entity, TrackedEntity> entityMap = new HashMap<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public void tick(List<ServerPlayer> players) {
        for (Entity entity : level.portal_getEntityLookup().m_142273_()) {
            TrackedEntity tracked = entityMap.computeIfAbsent(entity, TrackedEntity::new);
            for (ServerPlayer player : players) {
                if (player != entity && player.m_9236_() == level) tracked.updateEntityTrackingStatus(player);
            }
        }
    }

    public class TrackedEntity {
        final Entity f_140472_;
        public final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            f_140472_ = entity;
        }

        /** A player sees the entity while its chunk is within view distance and the entity allows it. */
        public void updateEntityTrackingStatus(ServerPlayer player) {
            ChunkPos chunk = f_140472_.m_146902_();
            BlockPos at = player.m_20183_();
            // Chebyshev chunk distance against view distance alone here, unlike Minecraft, which
            // measures in blocks and also caps by the entity type's tracking range.
            int distance = Math.max(Math.abs(chunk.f_45578_ - (at.m_123341_() >> 4)),
                Math.abs(chunk.f_45579_ - (at.m_123343_() >> 4)));
            if (distance <= level.m_7654_().viewDistance && f_140472_.m_6459_(player)) seenBy.add(player);
            else seenBy.remove(player);
        }
    }
}
