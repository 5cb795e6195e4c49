// Stand-in for Minecraft's SectionPos: block to section (chunk) coordinates.
package net.minecraft.core;

public class SectionPos {
    public static int m_235865_(double blockCoord) {
        return (int) Math.floor(blockCoord) >> 4;
    }

    public static int m_175552_(double coord) {
        return (int) Math.floor(coord) >> 4;
    }
}
