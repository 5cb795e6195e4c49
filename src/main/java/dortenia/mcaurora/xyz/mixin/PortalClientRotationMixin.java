package dortenia.mcaurora.xyz.mixin;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Remapping is off, so the target and shadows are matched by the names written here.
 */
@Mixin(
    value = Portal.class,
    remap = false
)
public abstract class PortalClientRotationMixin {
    @Shadow
    public abstract Level getOriginWorld();
    @Shadow
    public abstract Vec3 getOriginPos();

    @Inject(
        method = "getRotation",
        at = @At("RETURN"),
        cancellable = true
    )
    private void vsipUprightPicture(CallbackInfoReturnable<DQuaternion> cir) {
    }
}
