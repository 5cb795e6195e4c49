/*
 * Makes cross-portal entity rendering always draw entities whose block position lies in
 * ship-managed chunks. For all other entities it defers to the wrapped check.
 */
package dortenia.mcaurora.xyz.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import qouteall.imm_ptl.core.render.CrossPortalEntityRenderer;

@Pseudo
@Mixin(value = CrossPortalEntityRenderer.class, remap = false)
public class CrossPortalEntityRendererMixin {

    // Entities positioned in a ship's chunks are always rendered
    @WrapMethod(method = "shouldRenderEntityNow")
    private static boolean shouldRenderEntity(Entity entity, Operation<Boolean> original) {
        if (VSGameUtilsKt.getShipManagingPos(entity.m_20193_(), entity.m_20183_()) != null) return true;
        return original.call(entity);
    }
}
