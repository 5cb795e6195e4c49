// Stand-in for Minecraft's Entity: a thing with a UUID and a position in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public enum RemovalReason { KILLED }

    private final UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    private boolean removed;

    public Entity(Level level) {
        this.level = level;
    }

    public UUID m_20148_() { return uuid; }
    public Level m_9236_() { return level; }
    public Level m_20193_() { return level; }
    /** Moves the entity to another level, as a change of dimension does. */
    public void setLevel(Level level) { this.level = level; }
    public Vec3 m_20182_() { return position; }
    public void m_146884_(Vec3 pos) { position = pos; }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public ChunkPos m_146902_() {
        return new ChunkPos(SectionPos.m_235865_(position.f_82479_), SectionPos.m_235865_(position.f_82481_));
    }

    /** Whether the entity is sent to that player at all; entities that are hidden override it. */
    public boolean m_6459_(ServerPlayer player) {
        return true;
    }

    public void m_8119_() {
    }

    public boolean m_213877_() { return removed; }
    public void m_142687_(RemovalReason reason) { removed = true; }
}
