// Stand-in for Immersive Portals' ClientWorldLoader: the client's renderer of each dimension.
package qouteall.imm_ptl.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientWorldLoader {
    public static final Map<ResourceKey<Level>, LevelRenderer> worldRendererMap = new LinkedHashMap<>();
}
