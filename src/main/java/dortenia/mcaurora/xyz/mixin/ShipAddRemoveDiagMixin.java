/*
 * Logs each ship the client world adds or removes, by ship id, adding the ship's chunk-claim
 * dimension on adds.
 */
package dortenia.mcaurora.xyz.mixin;

import dortenia.mcaurora.xyz.VsipLog;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.impl.game.ships.ShipDataCommon;
import org.valkyrienskies.core.impl.game.ships.ShipObjectClientWorld;

/**
 * Both handlers inject at the head of addShip and removeShip and log the ship; both calls then
 * proceed unchanged.
 */
@Mixin(value = ShipObjectClientWorld.class, remap = false)
public abstract class ShipAddRemoveDiagMixin {

    @Inject(method = "addShip", at = @At("HEAD"), remap = false)
    private void vsipDiagAdd(ShipDataCommon shipData, CallbackInfo ci) {
        // Id and dimension are read from the incoming ship data before the client world handles
        // it.
        VsipLog.log("[ShipDiag] client addShip id=" + shipData.getId() + " dimension=" + shipData.getChunkClaimDimension());
    }

    @Inject(method = "removeShip", at = @At("HEAD"), remap = false)
    private void vsipDiagRemove(long shipId, CallbackInfo ci) {
        VsipLog.log("[ShipDiag] client removeShip id=" + shipId);
    }
}
