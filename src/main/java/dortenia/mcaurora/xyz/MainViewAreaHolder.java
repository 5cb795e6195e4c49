/*
 * Gives reflective read and write access to the ViewArea held by the client's LevelRenderer, to
 * the Long2ObjectMap of RenderChunk arrays stored in that ViewArea, and to its
 * ChunkRenderDispatcher. The Field handles are found by type in resolve(), a lazy one-time lookup
 * that every accessor calls first except vsipGetWorldRenderer. Per-dimension renderers come from
 * the static worldRendererMap of ClientWorldLoader. vsipFindShipRenderChunks scans those renderers
 * for the first non-empty map and falls back to the main renderer. Access failures give null, or
 * no write for the setter, instead of an exception.
 */
package dortenia.mcaurora.xyz;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.ClientWorldLoader;

/**
 * Single point of reflective access to vanilla {@link ViewArea}, the main
 * {@link LevelRenderer} and Immersive Portals' per-dimension renderers.
 * Fields are located by type once, on first use.
 */
public final class MainViewAreaHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger("vsip.MainViewAreaHolder");

    /**
     * Cached Field handles filled by resolve(); one that stays null means no field of that type
     * was found, and the accessors that need it return null.
     */
    private static volatile Field levelRendererField;
    private static volatile Field viewAreaField;
    private static volatile Field shipRenderChunksField;
    private static volatile Field chunkBuilderField;

    /**
     * Written last in resolve(); because it is volatile, a thread that reads true also sees the
     * Field handles written before it.
     */
    private static volatile boolean resolved;

    private MainViewAreaHolder() {}

    /**
     * Double-checked lazy lookup: the unlocked check keeps later calls cheap, and the check inside
     * the lock stops two threads from both scanning. It runs once, so a type with no matching
     * field is never searched again.
     */
    private static void resolve() {
        if (resolved) return;
        synchronized (MainViewAreaHolder.class) {
            if (resolved) return;

            // Fields are matched by declared type, not by name; the first LevelRenderer-typed
            // field of Minecraft is taken.
            for (Field f : Minecraft.class.getDeclaredFields()) {
                if (LevelRenderer.class.equals(f.getType())) {
                    f.setAccessible(true);
                    levelRendererField = f;
                    break;
                }
            }
            for (Field f : LevelRenderer.class.getDeclaredFields()) {
                if (ViewArea.class.equals(f.getType())) {
                    f.setAccessible(true);
                    viewAreaField = f;
                    break;
                }
            }
            // There is no break here, so if several fields match (isAssignableFrom also accepts
            // Long2ObjectMap subtypes), the last one returned by getDeclaredFields is kept; the
            // same holds for ChunkRenderDispatcher.
            for (Field f : ViewArea.class.getDeclaredFields()) {
                if (Long2ObjectMap.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    shipRenderChunksField = f;
                }
                if (ChunkRenderDispatcher.class.equals(f.getType())) {
                    f.setAccessible(true);
                    chunkBuilderField = f;
                }
            }
            resolved = true;
        }
    }

    /**
     * Follows Minecraft.m_91087_() to its LevelRenderer field and then to that renderer's
     * ViewArea; a null at any step returns null.
     */
    public static ViewArea vsipGetMainViewArea() {
        resolve();
        if (levelRendererField == null || viewAreaField == null) return null;
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return null;
            LevelRenderer lr = (LevelRenderer) levelRendererField.get(mc);
            if (lr == null) return null;
            return (ViewArea) viewAreaField.get(lr);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public static Long2ObjectMap<ChunkRenderDispatcher.RenderChunk[]> vsipGetShipRenderChunks(ViewArea va) {
        resolve();
        if (shipRenderChunksField == null || va == null) return null;
        try {
            // Unchecked cast: the field is only known to hold some Long2ObjectMap, so the
            // RenderChunk[] value type is assumed.
            return (Long2ObjectMap<ChunkRenderDispatcher.RenderChunk[]>) shipRenderChunksField.get(va);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Replaces the map stored in the given ViewArea; it does nothing when the field was not found,
     * va is null, or access is denied, and callers cannot tell whether the write happened.
     */
    public static void vsipSetShipRenderChunks(ViewArea va, Long2ObjectMap<ChunkRenderDispatcher.RenderChunk[]> map) {
        resolve();
        if (shipRenderChunksField == null || va == null) return;
        try {
            shipRenderChunksField.set(va, map);
        } catch (IllegalAccessException ignored) {
        }
    }

    public static ChunkRenderDispatcher vsipGetChunkBuilder(ViewArea va) {
        resolve();
        if (chunkBuilderField == null || va == null) return null;
        try {
            return (ChunkRenderDispatcher) chunkBuilderField.get(va);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Looks up the renderer for a dimension in Immersive Portals' worldRendererMap.
     */
    public static LevelRenderer vsipGetWorldRenderer(ResourceKey<Level> dim) {
        // The field is looked up by name on every call instead of being cached, and it is read
        // with a null receiver, which works only for a static field; any exception, including a
        // missing field, gives null.
        try {
            Field f = ClientWorldLoader.class.getDeclaredField("worldRendererMap");
            f.setAccessible(true);
            java.util.Map<ResourceKey<Level>, LevelRenderer> map =
                (java.util.Map<ResourceKey<Level>, LevelRenderer>) f.get(null);
            if (map == null) return null;
            return map.get(dim);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get dimension-specific ViewArea.
     */
    public static ViewArea vsipGetDimensionViewArea(ResourceKey<Level> dim) {
        // Needs only viewAreaField, so it still works when no LevelRenderer field was found on
        // Minecraft.
        resolve();
        if (viewAreaField == null) return null;
        LevelRenderer lr = vsipGetWorldRenderer(dim);
        if (lr == null) return null;
        try {
            return (ViewArea) viewAreaField.get(lr);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Find ship RenderChunks by scanning all dimension renderers for one with ship chunks,
     * falling back to the main renderer's view area.
     */
    public static Long2ObjectMap<ChunkRenderDispatcher.RenderChunk[]> vsipFindShipRenderChunks(ClientLevel world) {
        resolve();
        if (shipRenderChunksField == null) return null;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return null;

        // First: dimension renderer map entries that have ship chunks
        try {
            java.lang.reflect.Field f = ClientWorldLoader.class.getDeclaredField("worldRendererMap");
            f.setAccessible(true);
            java.util.Map<ResourceKey<Level>, LevelRenderer> map =
                (java.util.Map<ResourceKey<Level>, LevelRenderer>) f.get(null);
            // Returns the first renderer's map that is non-empty, in the map's iteration order.
            // For example, if the first renderer visited has an empty map and the second has three
            // entries, the second's map is returned.
            if (map != null) {
                for (java.util.Map.Entry<ResourceKey<Level>, LevelRenderer> entry : map.entrySet()) {
                    LevelRenderer lr = entry.getValue();
                    if (lr == null) continue;
                    try {
                        ViewArea va = (ViewArea) viewAreaField.get(lr);
                        if (va == null) continue;
                        Long2ObjectMap<ChunkRenderDispatcher.RenderChunk[]> shipRC =
                            (Long2ObjectMap<ChunkRenderDispatcher.RenderChunk[]>) shipRenderChunksField.get(va);
                        if (shipRC != null && !shipRC.isEmpty()) {
                            return shipRC;
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}

        // Fallback: main renderer's view area
        ViewArea mainVa = vsipGetMainViewArea();
        if (mainVa != null) {
            return vsipGetShipRenderChunks(mainVa);
        }
        return null;
    }
}
