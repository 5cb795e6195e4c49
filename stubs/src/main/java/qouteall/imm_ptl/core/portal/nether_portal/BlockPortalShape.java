// Stand-in for Immersive Portals' BlockPortalShape: the portal blocks of a frame.
package qouteall.imm_ptl.core.portal.nether_portal;

import java.util.List;

import net.minecraft.core.BlockPos;

public class BlockPortalShape {
    public final List<BlockPos> area;

    public BlockPortalShape(List<BlockPos> area) {
        this.area = area;
    }
}
