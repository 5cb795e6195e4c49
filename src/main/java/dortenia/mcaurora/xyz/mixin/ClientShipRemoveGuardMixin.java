/*
 * Guards client-side ship removal: when the ship's chunk-claim dimension is known and differs from
 * the dimension of the client's loaded level, the removal is cancelled.
 */
package dortenia.mcaurora.xyz.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.apigame.world.ClientShipWorldCore;
import org.valkyrienskies.core.impl.game.ships.ShipObjectClientWorld;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

// Ignores client-side removal of ships whose chunk-claim dimension differs
// from the dimension of the client's current level.
@Mixin(value = ShipObjectClientWorld.class, remap = false)
public abstract class ClientShipRemoveGuardMixin {
    @Inject(method = "removeShip", at = @At("HEAD"), cancellable = true, remap = false)
    private void vsipGuardCrossDimRemove(long shipId, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        // If the client, player or level state is missing, the removal goes ahead unchanged.
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;

        ClientShipWorldCore sw = VSGameUtilsKt.getShipObjectWorld(mc);
        if (sw == null) return;
        ClientShip s = sw.getAllShips().getById(shipId);
        // A ship id that the client world does not know is left to the normal removal path.
        if (s == null) return;

        String shipDim = s.getChunkClaimDimension();
        String myDim = VSGameUtilsKt.getDimensionId(mc.f_91073_);

        // A null dimension on either side counts as no mismatch, so the removal proceeds.
        if (shipDim != null && myDim != null && !shipDim.equals(myDim)) {
            // Ship belongs to another dimension: skip the removal.
            ci.cancel();
        }
    }
}
