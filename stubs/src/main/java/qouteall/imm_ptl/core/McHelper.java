// Stand-in for Immersive Portals' McHelper: entities of a class near a point.
package qouteall.imm_ptl.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class McHelper {
    /** Entities of that class whose position lies in the cube of that half-size around the centre. */
    public static <T extends Entity> List<T> getEntitiesNearby(Level world, Vec3 center, Class<T> entityClass, double range) {
        List<T> found = new ArrayList<>();
        for (Entity e : world.portal_getEntityLookup().m_142273_()) {
            Vec3 p = e.m_20182_();
            if (entityClass.isInstance(e) && Math.abs(p.m_7096_() - center.m_7096_()) <= range
                && Math.abs(p.m_7098_() - center.m_7098_()) <= range
                && Math.abs(p.m_7094_() - center.m_7094_()) <= range) {
                found.add(entityClass.cast(e));
            }
        }
        return found;
    }
}
