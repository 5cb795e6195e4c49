// Stand-in for Minecraft's WorldBorder: a square border around the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double size = 5.9999968E7;

    public void m_61917_(double size) {
        this.size = size;
    }

    public boolean m_61937_(BlockPos pos) {
        double half = size / 2;
        return pos.m_123341_() + 1 > -half && pos.m_123341_() < half
            && pos.m_123343_() + 1 > -half && pos.m_123343_() < half;
    }
}
