package dortenia.mcaurora.xyz.mixin;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The handler at the head of drawChunkLayer is empty, so the method runs unchanged.
 */
@Mixin(value = SodiumWorldRenderer.class, remap = false)
public abstract class SodiumDiagMixin {

    @Inject(method = "drawChunkLayer", at = @At("HEAD"), remap = false)
    private void vsipDiagDrawChunkLayer(CallbackInfo ci) {
    }
}
