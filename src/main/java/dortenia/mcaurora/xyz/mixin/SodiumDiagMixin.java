package dortenia.mcaurora.xyz.mixin;

import dortenia.mcaurora.xyz.MainViewAreaHolder;
import dortenia.mcaurora.xyz.VsipLog;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The handler at the head of drawChunkLayer logs, on the first call and then at most once every
 * 200 calls, how many ship render chunks the renderer holds; the method then runs unchanged.
 */
@Mixin(value = SodiumWorldRenderer.class, remap = false)
public abstract class SodiumDiagMixin {
    /** Calls until the next diagnostic log line. */
    @Unique private int vsipDiagCooldown = 0;

    @Inject(method = "drawChunkLayer", at = @At("HEAD"), remap = false)
    private void vsipDiagDrawChunkLayer(CallbackInfo ci) {
        if (vsipDiagCooldown <= 0) {
            vsipDiagCooldown = 200;
            Long2ObjectMap<ChunkRenderDispatcher.RenderChunk[]> ships =
                MainViewAreaHolder.vsipFindShipRenderChunks(Minecraft.m_91087_().f_91073_);
            VsipLog.log("[SodiumDiag] drawChunkLayer: ship render chunks=" + (ships == null ? 0 : ships.size()));
        }
        vsipDiagCooldown--;
    }
}
