// Stand-in for Immersive Portals' IEWorld, implemented by Level.
package qouteall.imm_ptl.core.ducks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.LevelEntityGetter;

public interface IEWorld {
    LevelEntityGetter<Entity> portal_getEntityLookup();
}
