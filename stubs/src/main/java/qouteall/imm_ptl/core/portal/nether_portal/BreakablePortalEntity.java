// Stand-in for Immersive Portals' BreakablePortalEntity: a portal that breaks when its portal blocks are no longer all there.
package qouteall.imm_ptl.core.portal.nether_portal;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import qouteall.imm_ptl.core.platform_specific.IPRegistry;
import qouteall.imm_ptl.core.portal.Portal;

public class BreakablePortalEntity extends Portal {
    public BlockPortalShape blockPortalShape;
    public UUID reversePortalId;
    public boolean unbreakable;

    public BreakablePortalEntity(Level level) {
        super(level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().m_5776_() && !unbreakable && !isPortalIntact()) markShouldBreak();
    }

    private boolean isPortalIntact() {
        for (BlockPos pos : blockPortalShape.area) {
            if (m_9236_().m_8055_(pos).m_60734_() != IPRegistry.NETHER_PORTAL_BLOCK.get()) return false;
        }
        return true;
    }

    /** Breaks this portal: its portal blocks become air and the entity is removed. */
    public void markShouldBreak() {
        for (BlockPos pos : blockPortalShape.area) {
            if (m_9236_().m_8055_(pos).m_60734_() == IPRegistry.NETHER_PORTAL_BLOCK.get()) {
                m_9236_().m_46597_(pos, Blocks.f_50016_.m_49966_());
            }
        }
        m_142687_(RemovalReason.KILLED);
    }
}
