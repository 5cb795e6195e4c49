// Stand-in for Minecraft's ChunkPos: a chunk's coordinates and their packed long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Unlike Minecraft's ChunkPos, this does not override equals or hashCode, so it compares by
 * identity.
 */
public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        f_45578_ = x;
        f_45579_ = z;
    }

    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    public static long m_45589_(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static int m_45592_(long chunkPos) {
        return (int) (chunkPos & 0xFFFFFFFFL);
    }

    public static int m_45602_(long chunkPos) {
        return (int) (chunkPos >>> 32 & 0xFFFFFFFFL);
    }

    public BlockPos m_151384_(int x, int y, int z) {
        return new BlockPos((f_45578_ << 4) + x, y, (f_45579_ << 4) + z);
    }
}
