package dortenia.mcaurora.xyz.mixin;

import java.util.List;
import java.util.UUID;

import dortenia.mcaurora.xyz.VsipLog;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.LoadedShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import qouteall.imm_ptl.core.platform_specific.IPRegistry;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;

/**
 * Portal integrity depends on whether the portal is on a ship REGION:
 *
 * <p><b>On a region</b>: the portal is made indestructible
 * ({@code unbreakable = true}), re-applied every tick.
 * When {@code markShouldBreak} runs, the reverse portal is broken as well,
 * with its portal blocks removed.
 *
 * <p><b>Ordinary</b> (no region): {@code unbreakable} is left untouched.
 */
@Mixin(value = BreakablePortalEntity.class, remap = false)
public abstract class BreakablePortalIntegrityMixin {
    /**
     * Set to true on every server tick while the portal sits on a ship region, so a value cleared
     * elsewhere lasts at most until the next tick.
     */
    @Shadow public boolean unbreakable;

    // ------------------------------------------------------------------
    // Reflective accessors.

    @Unique private Level vsipGetOriginWorld() {
        // The method is looked up by name on each call. Any failure yields null, and the tick hook
        // then does nothing.
        try {
            return (Level) BreakablePortalEntity.class.getMethod("getOriginWorld").invoke(this);
        } catch (Exception e) {
            return null;
        }
    }

    @Unique private Vec3 vsipGetOriginPos() {
        try {
            return (Vec3) BreakablePortalEntity.class.getMethod("getOriginPos").invoke(this);
        } catch (Exception e) {
            return null;
        }
    }

    /** Ticks until the next diagnostic log line. */
    @Unique private int vsipDiagCooldown = 0;

    /**
     * Region check for an arbitrary world position: managing ship, loaded
     * managing ship, ships intersecting a small box, then any ship whose AABB
     * (padded by 4 blocks) contains the position. Exceptions while checking a
     * single ship in the last step are swallowed so the remaining ships are
     * still checked.
     */
    @Unique private Ship vsipFindRegion(Level level, Vec3 pos) {
        try {
            // Lookups run from the most direct to the broadest, and the first ship found wins.
            Ship chunkShip = VSGameUtilsKt.getShipManagingPos(level, pos.m_7096_(), pos.m_7098_(), pos.m_7094_());
            if (chunkShip != null) return chunkShip;
            LoadedShip loaded = VSGameUtilsKt.getShipObjectManagingPos(level, pos.m_7096_(), pos.m_7098_(), pos.m_7094_());
            if (loaded != null) return loaded;

            // The box extends 2 blocks each way around the position, making it 4 blocks wide. The
            // first ship returned by the intersect query is used.
            AABB query = new AABB(pos.m_7096_() - 2, pos.m_7098_() - 2, pos.m_7094_() - 2,
                pos.m_7096_() + 2, pos.m_7098_() + 2, pos.m_7094_() + 2);
            for (Ship s : VSGameUtilsKt.getShipsIntersecting(level, query)) {
                return s;
            }
            // Last resort: walks every ship in the level, so its cost grows with the ship count.
            for (Ship ship : VSGameUtilsKt.getAllShips(level)) {
                try {
                    AABBic aabb = ship.getShipAABB();
                    if (aabb == null) continue;
                    Matrix4dc w2s = ship.getWorldToShip();
                    if (w2s == null) continue;
                    // The world position is moved into ship space before it is compared with the
                    // ship's AABB. With a padding of 4, a p.x of 10 still matches a ship whose
                    // minX is 12, because 12 - 4 = 8.
                    Vector3d p = w2s.transformPosition(new Vector3d(pos.m_7096_(), pos.m_7098_(), pos.m_7094_()));
                    if (p.x >= aabb.minX() - 4 && p.x <= aabb.maxX() + 4
                        && p.y >= aabb.minY() - 4 && p.y <= aabb.maxY() + 4
                        && p.z >= aabb.minZ() - 4 && p.z <= aabb.maxZ() + 4) {
                        return ship;
                    }
                } catch (Throwable ignored) {
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** The reverse portal entity linked to this one (looked up in the
     *  destination world), or null. Uses portal fields by name. */
    @Unique private Portal vsipGetReversePortal() {
        try {
            // Reads the field by name. A null or non-UUID value means there is no reverse portal.
            Object idObj = BreakablePortalEntity.class.getField("reversePortalId").get(this);
            if (!(idObj instanceof UUID id)) return null;
            // The Util sentinel id marks an unlinked portal.
            if (id.equals(Util.f_137441_)) return null;
            Level dest = (Level) BreakablePortalEntity.class.getMethod("getDestWorld").invoke(this);
            if (dest == null) return null;
            // The destination level's method is called by name. If the level lacks it, the call
            // throws and the result is null.
            Object portalObj = dest.getClass().getMethod("m_8791_", UUID.class).invoke(dest, id);
            return (portalObj instanceof Portal p) ? p : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Forcefully break a REVERSE portal: remove its portal blocks from its
     * origin world (positions mapped through the region ship's transforms
     * when it is on a region) and remove its entity.
     */
    @Unique private void vsipForceBreakReverse(Portal rev) {
        try {
            // Skips a reverse portal that has no level or is already removed, so repeated breaks
            // do nothing.
            if (rev.m_9236_() == null || rev.m_213877_()) return;
            Level revLevel = rev.getOriginWorld();
            Vec3 revPos = rev.getOriginPos();
            // Without an origin world or position, the blocks cannot be located. Only the entity
            // is removed.
            if (revLevel == null || revPos == null) {
                rev.m_142687_(Entity.RemovalReason.KILLED);
                return;
            }
            // Resolve the region of the reverse portal itself.
            Ship ship = vsipFindRegion(revLevel, revPos);
            Matrix4dc w2s = null;
            if (ship != null) {
                // If the transform fails, it stays null and block positions are used unmapped.
                try {
                    w2s = ship.getWorldToShip();
                } catch (Throwable t) {
                    w2s = null;
                }
            }
            Object shape = BreakablePortalEntity.class.getField("blockPortalShape").get(rev);
            if (shape != null) {
                Object area = shape.getClass().getField("area").get(shape);
                if (area instanceof List<?> blocks) {
                    for (Object o : blocks) {
                        if (!(o instanceof BlockPos p)) continue;
                        BlockPos tp = p;
                        // Without the matrix, the stored position is used as is.
                        if (w2s != null) {
                            // Block center mapped world -> ship, where the region's blocks stand.
                            Vector3d v = w2s.transformPosition(
                                new Vector3d(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5));
                            tp = BlockPos.m_274561_(v.x, v.y, v.z);
                        }
                        // Only portal blocks are replaced with air. Any other block now at that
                        // position stays.
                        if (revLevel.m_8055_(tp).m_60734_() == IPRegistry.NETHER_PORTAL_BLOCK.get()) {
                            revLevel.m_46597_(tp, Blocks.f_50016_.m_49966_());
                        }
                    }
                }
            }
            // Blocks are cleared first, then the entity is removed, even when no shape or area was
            // readable.
            rev.m_142687_(Entity.RemovalReason.KILLED);
            VsipLog.log("[Integrity] linked-break reverse portal at " + revPos
                + (ship != null ? " (physical, region id=" + ship.getId() + ")" : " (ordinary)"));
        } catch (Throwable t) {
            VsipLog.log("[Integrity] force break reverse failed", t);
        }
    }

    // ------------------------------------------------------------------
    // PER TICK (server side): region portals are made indestructible,
    //    re-applied at the head of every tick.

    @Inject(method = "m_8119_", at = @At("HEAD"))
    private void vsipSkipIntegrityInRegion(CallbackInfo ci) {
        // Server side only. A null or client level leaves the portal untouched.
        Level level = vsipGetOriginWorld();
        if (level == null || level.m_5776_()) return;
        Vec3 pos = vsipGetOriginPos();
        if (pos == null) return;

        // The region is resolved again on every tick, so a portal whose ship moves away goes back
        // to normal handling.
        Ship ship = vsipFindRegion(level, pos);
        if (ship != null) {
            // One counter is shared by both branches, so switching branches can delay or advance
            // the next log line.
            if (vsipDiagCooldown <= 0) {
                vsipDiagCooldown = 200;
                VsipLog.log("[Integrity] portal at " + pos + " IN REGION id=" + ship.getId()
                    + " -> unbreakable=true");
            }
            // Region portal: cannot be broken.
            unbreakable = true;
        } else {
            // Ordinary portal: `unbreakable` is left as IP set it.
            if (vsipDiagCooldown <= 0) {
                // Outside a region, the counter drops by one per tick, so this line logs about
                // once every 400 ticks.
                vsipDiagCooldown = 400;
                VsipLog.log("[Integrity] portal at " + pos + " NOT in a region -> normal IP management");
            }
        }
        vsipDiagCooldown--;
    }

    // ------------------------------------------------------------------
    // Linked break: after markShouldBreak, break the reverse portal as
    //    well, removing its portal blocks.

    @Inject(method = "markShouldBreak", at = @At("TAIL"))
    private void vsipLinkedBreak(CallbackInfo ci) {
        // Runs after the original markShouldBreak. Nothing happens unless the reverse portal is
        // linked and found in the destination world.
        Portal rev = vsipGetReversePortal();
        if (rev == null) return;
        VsipLog.log("[Integrity] markShouldBreak -> linked break both frames");
        // The reverse portal is removed directly rather than through its own markShouldBreak, so
        // this hook is not triggered again from the other side.
        vsipForceBreakReverse(rev);
    }
}
