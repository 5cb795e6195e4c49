// Stand-in for Immersive Portals' CrossPortalEntityRenderer: here an entity renders now when it is in the client's level.
package qouteall.imm_ptl.core.render;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class CrossPortalEntityRenderer {
    public static boolean shouldRenderEntityNow(Entity entity) {
        return entity.m_9236_() == Minecraft.m_91087_().f_91073_;
    }
}
