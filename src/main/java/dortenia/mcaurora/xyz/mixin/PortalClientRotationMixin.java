/*
 * Replaces the rotation a portal reports after its own computation has run: when the portal's
 * origin is on a client world and near a ship, the result becomes the Y-axis part of the original
 * rotation.
 */
package dortenia.mcaurora.xyz.mixin;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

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
        // On a client-side ship, only the twist about world Y is kept, so the picture keeps the
        // ship's yaw and stays level while the ship pitches or rolls.
        DQuaternion rot = cir.getReturnValue();
        Level world = getOriginWorld();
        if (rot == null || world == null || !world.m_5776_()) return;
        Vec3 o = getOriginPos();
        // The probe is a 4-block cube centred on the origin, and only whether any ship intersects
        // it matters.
        AABB probe = new AABB(o.m_7096_() - 2, o.m_7098_() - 2, o.m_7094_() - 2, o.m_7096_() + 2, o.m_7098_() + 2, o.m_7094_() + 2);
        if (!VSGameUtilsKt.getShipsIntersecting(world, probe).iterator().hasNext()) return;
        // Keeping only y and w and rescaling to unit length takes the twist about Y; for example,
        // (0.5, 0.5, 0.5, 0.5) has len 0.7071 and becomes (0, 0.7071, 0, 0.7071), a 90° yaw.
        double len = Math.sqrt(rot.y * rot.y + rot.w * rot.w);
        // len is zero for a half turn about a horizontal axis, so identity is used there instead
        // of dividing by zero.
        cir.setReturnValue(len == 0 ? new DQuaternion(0, 0, 0, 1) : new DQuaternion(0, rot.y / len, 0, rot.w / len));
    }
}
