// Stand-in for Immersive Portals' registry: its portal block.
package qouteall.imm_ptl.core.platform_specific;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

public class IPRegistry {
    private static final Block PORTAL_BLOCK = new Block();
    public static final Supplier<Block> NETHER_PORTAL_BLOCK = () -> PORTAL_BLOCK;
}
