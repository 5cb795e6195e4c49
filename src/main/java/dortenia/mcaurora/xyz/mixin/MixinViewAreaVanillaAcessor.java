/*
 * Mixin accessor that exposes the renderer view area's level and vertical chunk grid size fields
 * as getter methods.
 */
package dortenia.mcaurora.xyz.mixin;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ViewArea.class, priority = 1100)
public interface MixinViewAreaVanillaAcessor {
    @Accessor("level")
    Level getLevel();

    @Accessor("chunkGridSizeY")
    int getChunkGridSizeY();
}
