/*
 * Makes a portal follow the ship its origin sits on and keeps it paired with a peer portal at its
 * exit. After each m_8119_ call, the handler first pulls destination, size and sometimes
 * orientation from the peer, then pushes its own origin and size back onto a peer found by
 * position search. It then looks for a ship at the origin. On the first ship found it records the
 * portal's base pose and the ship's transforms once. Later calls map the base origin through the
 * ship's current transform and turn the base axes by the ship's rotation since capture. Changes
 * under small thresholds are ignored, updateCache calls from syncing and following are throttled
 * by countdowns, and out-of-border or degenerate results restore the recorded base.
 */
package dortenia.mcaurora.xyz.mixin;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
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

import qouteall.imm_ptl.core.ducks.IEWorld;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalExtension;
import qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import qouteall.q_misc_util.my_util.DQuaternion;

@Mixin(value = Portal.class, remap = false)
public abstract class PortalFollowShipMixin {

    /**
     * The handler writes these shadowed portal fields directly, with no setter, which is why the
     * derived direction fields are cleared by reflection after each write.
     */
    @Shadow public Vec3 axisW;
    @Shadow public Vec3 axisH;
    @Shadow public Vec3 destination;
    
    @Shadow protected DQuaternion rotation;

    /**
     * Origin and destination changes go through the shadowed setters, while axes and rotation are
     * plain field writes.
     */
    @Shadow public abstract net.minecraft.world.level.Level getOriginWorld();
    @Shadow public abstract net.minecraft.world.level.Level getDestWorld();
    @Shadow public abstract Vec3 getOriginPos();
    @Shadow public abstract void setOriginPos(Vec3 pos);
    @Shadow public abstract void setDestination(Vec3 pos);
    @Shadow public abstract void updateCache();

    // 首次绑定区域时采样的基准值
    @Unique private boolean vsipCaptured;
    /**
     * The base pose is recorded once, on the first call that finds a ship, and is never refreshed
     * because vsipCaptured is never cleared. Every later origin, axis and rotation is computed
     * from these values and the ship's current transform, not from the previous call.
     */
    @Unique private Vec3 vsipBaseOrigin;
    @Unique private Vec3 vsipBaseAxisW;
    @Unique private Vec3 vsipBaseAxisH;
    @Unique private DQuaternion vsipBaseRot;
    @Unique private Vec3 vsipBaseDestPos;      // 原 destination（出口地图位置）
    /**
     * Ship-space transform at capture; mapping vsipBaseOrigin through it gives the origin's fixed
     * ship-space coordinates. It is null if reading the ship threw, and then the origin stays at
     * the base.
     */
    @Unique private Matrix4dc vsipBaseWorldToShip;
    /**
     * Ship rotation at capture; each call's delta is the current rotation times its inverse. Null
     * makes delta the ship's full current rotation.
     */
    @Unique private Quaterniond vsipBaseRegionRot;

    /**
     * Counts down only on calls that reach the follow step, so the follow log appears on the first
     * such call and then on every 200th.
     */
    @Unique private int vsipDiagCooldown = 0;
    /**
     * Decremented on every call that gets past the null checks, giving one status log per 120 such
     * calls.
     */
    @Unique private int vsipTickDiagCooldown = 0;
    /**
     * Moves only when orientation is copied from the peer, so that log appears on the first copy
     * and then on every 120th.
     */
    @Unique private int vsipOrientDiagCooldown = 0;
    
    // 防抖
    @Unique private static final double VSIP_MOVE_MIN_DELTA = 0.01;      // <1cm 不算移动
    @Unique private Vec3 vsipLastSelfOrigin = null;                      // 上一帧应用后的传送门 origin
    @Unique private Quaterniond vsipLastSelfRegionRot = null;            // 上一帧应用时的区域姿态

    // 按旋转角大小来算 rot, 与角速度无关.
    @Unique private static final double VSIP_ROT_MIN_DELTA = 0.001;      // <0.05° 不算旋转

    /**
     * Throttles updateCache after a follow step. Starting at 0 it drops to -1, updates and resets
     * to 4; the next three steps skip (3, 2, 1) and the fourth reaches 0 and updates again.
     */
    @Unique private int vsipCacheCooldown = 0;
    /**
     * Period shared by both of this portal's updateCache countdowns.
     */
    @Unique private static final int VSIP_DEST_SYNC_COOLDOWN = 4;

    /**
     * Same one-in-four countdown, but only for calls where the pull sync changed this portal and
     * no follow step ran (no ship, or the ship did not move).
     */
    @Unique private int vsipDestSyncCooldown = 0;
    @Unique private static final double VSIP_DEST_MIN_DELTA = 0.05; // <5cm 不算 destination 变化
    @Unique private static final double VSIP_SIZE_MIN_DELTA = 0.05; // <5cm 不算大小变化

    // 结构 peer 配对
    @Unique @Nullable private Portal vsipPeerCache = null;
    @Unique private int vsipPeerResolveCooldown = 0;        // peer 缓存复用倒计时
    @Unique private static final int VSIP_PEER_RESOLVE_COOLDOWN = 20;
    @Unique private int vsipPeerSyncCooldown = 0;           // peer 结构镜像同步 cooldown
    /**
     * The search is centred on this portal's destination in the destination world.
     */
    @Unique private static final double VSIP_NEAR_SHIP_MAX_DIST = 64.0; // 空间推断 peer 的搜索半径
    @Unique private static final double VSIP_NEAR_SHIP_MAX_Y_DIFF = 32.0;
    /**
     * The peer's updateCache runs on the first dirty push and then on every fourth dirty push.
     */
    @Unique private static final int VSIP_PEER_SYNC_COOLDOWN = 4;

    /**
     * Returns a ship whose region holds origin, trying looser tests in turn. It first uses the two
     * exact managing-position lookups. Next it tests the origin in each ship's AABB grown by 4 on
     * every side in ship space, where the first ship in iteration order wins. Last it takes any
     * ship intersecting a box of side 4 around origin. A throw for one ship only skips that ship;
     * any other throw returns null.
     */
    @Unique
    private Ship vsipFindRegion(net.minecraft.world.level.Level level,
                                Vec3 origin) {
        try {
            // 路径 A: 点 AABB 严格命中
            Ship strict = VSGameUtilsKt.getShipManagingPos(level, origin.m_7096_(),
                    origin.m_7098_(), origin.m_7094_());
            if (strict != null) return strict;
            LoadedShip loaded = VSGameUtilsKt.getShipObjectManagingPos(level,
                    origin.m_7096_(), origin.m_7098_(), origin.m_7094_());
            if (loaded != null) return loaded;

            // 路径 B: 边界容差 ±4m
            double tolerance = 4.0;
            for (Ship ship : VSGameUtilsKt.getAllShips(level)) {
                try {
                    AABBic aabb = ship.getShipAABB();
                    if (aabb == null) continue;
                    Matrix4dc w2s = ship.getWorldToShip();
                    if (w2s == null) continue;
                    Vector3d sc = w2s.transformPosition(new Vector3d(
                            origin.m_7096_(), origin.m_7098_(), origin.m_7094_()));
                    // Example: a ship AABB spanning x 0 to 10 accepts ship-space x from -4 to 14,
                    // provided y and z also pass.
                    if (sc.x >= aabb.minX() - tolerance && sc.x <= aabb.maxX() + tolerance
                            && sc.y >= aabb.minY() - tolerance && sc.y <= aabb.maxY() + tolerance
                            && sc.z >= aabb.minZ() - tolerance && sc.z <= aabb.maxZ() + tolerance) {
                        return ship;
                    }
                } catch (Throwable ignored) {}
            }
            
            // 路径 C: AABB 交集召回
            AABB probe = new AABB(origin.m_7096_() - 2, origin.m_7098_() - 2,
                    origin.m_7094_() - 2, origin.m_7096_() + 2,
                    origin.m_7098_() + 2, origin.m_7094_() + 2);
            // Returns whichever overlapping ship the iterable yields first, with no ranking among
            // overlaps.
            for (Ship hit : VSGameUtilsKt.getShipsIntersecting(level, probe)) {
                return hit;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    // 每帧可能重复调用
    @Unique
    private void vsipCaptureBaseValues(Ship ship) {
        // Capture happens once per portal. If a different ship is found later, the passed ship is
        // ignored and the first base values stay.
        if (vsipCaptured) return;
        vsipBaseOrigin = getOriginPos();
        vsipBaseAxisW = axisW;
        vsipBaseAxisH = axisH;
        vsipBaseRot = rotation;
        vsipBaseDestPos = destination;
        // A throw while reading the ship nulls both transforms together. The follow step then
        // keeps the base origin and uses the ship's current rotation as delta.
        try {
            vsipBaseWorldToShip = ship.getWorldToShip();
            vsipBaseRegionRot = vsipRotationOf(ship);
        } catch (Throwable t) {
            vsipBaseWorldToShip = null;
            vsipBaseRegionRot = null;
        }
        vsipCaptured = true;
    }

    @Unique
    private Quaterniond vsipRotationOf(Ship ship) {
        // Normalizing strips any scale from shipToWorld, so the quaternion is a pure rotation.
        Matrix4dc shipToWorld = ship.getShipToWorld();
        Quaterniond q = new Quaterniond();
        shipToWorld.getNormalizedRotation(q);
        return q;
    }

    // 将 vec 绕区域世界旋转（只旋转方向，不加平移）
    @Unique
    private Vec3 vsipRotateDir(Quaterniond worldRot, Vec3 vec) {
        Vector3d v = worldRot.transform(new Vector3d(vec.m_7096_(), vec.m_7098_(), vec.m_7094_()));
        return new Vec3(v.x, v.y, v.z);
    }

    @Unique
    private boolean vsipInWorldBorder(net.minecraft.world.level.Level level, Vec3 pos) {
        // A null level or position counts as outside, which makes the caller restore the base. A
        // throw from the border check counts as inside, so following continues.
        if (level == null || pos == null) return false;
        try {
            return level.m_6857_().m_61937_(
                    net.minecraft.core.BlockPos.m_274561_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_()));
        } catch (Throwable t) {
            return true;
        }
    }

    @Unique
    private void vsipRestoreBase() {
        // 通过 setter 还原 origin/destination
        setOriginPos(vsipBaseOrigin);
        // Axes and rotation are plain field writes. updateCache below then recomputes the portal's
        // cached state from all restored values together.
        axisW = vsipBaseAxisW;
        axisH = vsipBaseAxisH;
        rotation = vsipBaseRot;
        setDestination(vsipBaseDestPos);
        
        // 强制重算 cache
        updateCache();
    }

    // 判定本帧区域是否真的移动/旋转了.
    @Unique
    private boolean vsipSelfMoved(Quaterniond curRot, Vec3 newOrigin) {
        // Compares against the pose stored after the last applied follow step, not the base, so a
        // ship that stops after moving yields false.
        boolean moved = false;
        if (vsipLastSelfOrigin == null) {
            // 首次绑定：无上次记录, 算一次移动.
            moved = true;
        } else if (newOrigin != null) {
            if (newOrigin.m_82554_(vsipLastSelfOrigin) > VSIP_MOVE_MIN_DELTA) {
                moved = true;
            }
        }
        // Rotation is checked only when the position change did not already count.
        if (!moved && vsipLastSelfRegionRot != null && curRot != null) {
            // The angle between unit quaternions is 2·acos(|dot|). The abs treats q and -q, the
            // same rotation, alike, and min keeps acos defined when rounding pushes dot past 1.
            // Example: dot 0.9999999 gives about 0.00089 rad, under 0.001, so this counts as not
            // moved.
            double rotDelta = 2.0 * Math.acos(Math.min(1.0,
                    Math.abs(vsipLastSelfRegionRot.dot(curRot))));
            if (rotDelta > VSIP_ROT_MIN_DELTA) {
                moved = true;
            }
        }
        return moved;
    }

    // 当 origin/axis 被 Mixin 直接改了，Portal 内部缓存 normal/contentDirection 还是旧值。
    // 这里 reflect 清缓存，强制惰性重算
    @Unique
    private void vsipInvalidateDirectionCache() {
        // Both private fields are looked up by name and set to null. If the first lookup throws,
        // the second field is not touched either.
        try {
            java.lang.reflect.Field nf = Portal.class.getDeclaredField("normal");
            nf.setAccessible(true);
            nf.set(this, null);
            java.lang.reflect.Field cf = Portal.class.getDeclaredField("contentDirection");
            cf.setAccessible(true);
            cf.set(this, null);
        } catch (Throwable t) {
            // 字段名不匹配则跳过，不影响其他行为
        }
    }

    // 找本门的 peer, 找到后写入缓存.
    @Unique
    @Nullable
    private Portal vsipFindPeer() {
        // peer 来源优先级: 1) PortalExtension.reversePortal  2) BreakablePortalEntity.reversePortalId  3) 维度反向+终端位置→源位置的空间推断
        // 每一档都返回前写 vsipPeerCache.
        try {
            // 优先级 1: 双向引用
            PortalExtension ext = PortalExtension.get((Portal) (Object) this);
            // Caching the linked peer here lets later calls reuse it, within the countdown, if the
            // link is gone and tier 2 also fails.
            if (ext != null && ext.reversePortal != null) {
                vsipPeerCache = ext.reversePortal;
                vsipPeerResolveCooldown = VSIP_PEER_RESOLVE_COOLDOWN;
                return ext.reversePortal;
            }
        } catch (Throwable ignored) {}

        java.util.UUID reverseId = null;
        try {
            // Only breakable portals carry a reverse id, read here from a private field. Any
            // failure leaves reverseId null, so tier 2 is skipped.
            if ((Object) this instanceof BreakablePortalEntity) {
                java.lang.reflect.Field f = BreakablePortalEntity.class
                        .getDeclaredField("reversePortalId");
                f.setAccessible(true);
                reverseId = (java.util.UUID) f.get(this);
            }
        } catch (Throwable ignored) {}

        // 优先级 2: UUID 查实体
        if (reverseId != null) {
            try {
                // An entity that is missing or is not a Portal falls through to the cache check
                // and tier 3.
                Entity e = ((IEWorld) getDestWorld()).portal_getEntityLookup()
                        .m_142694_(reverseId);
                if (e instanceof Portal) {
                    vsipPeerCache = (Portal) e;
                    vsipPeerResolveCooldown = VSIP_PEER_RESOLVE_COOLDOWN;
                    return (Portal) e;
                }
            } catch (Throwable ignored) {}
        }

        // cache cooldown (倒计时未归零前复用缓存, 不再重搜)
        if (vsipPeerCache != null && !vsipPeerCache.m_213877_() && vsipPeerCache.m_9236_() != null) {
            // Tiers 1 and 2 run before this on every call, so the cache only skips the spatial
            // search. After a tier-3 hit sets 20, the next 19 calls reuse the cached peer while
            // it is not removed. Both sync methods call this, so the countdown can drop twice per
            // tick.
            vsipPeerResolveCooldown--;
            if (vsipPeerResolveCooldown > 0) return vsipPeerCache;
        }

        // 优先级 3: 空间推断 -- 出口端附近搜指回源维度的反向门
        try {
            Portal self = (Portal) (Object) this;
            net.minecraft.world.level.Level destWorld = getDestWorld();
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> selfOriginKey = getOriginWorld() != null
                    ? getOriginWorld().m_46472_() : null; // 源维度
            Vec3 selfDest = self.getDestPos();
            // Missing any of the three inputs returns null without clearing the cache.
            if (destWorld == null || selfOriginKey == null || selfDest == null) return null;

            List<Portal> nearby = qouteall.imm_ptl.core.McHelper.getEntitiesNearby(
                    destWorld, selfDest, Portal.class, VSIP_NEAR_SHIP_MAX_DIST);
            // Only portals whose dimensionTo is this portal's origin dimension are candidates, and
            // the one whose origin lies nearest this portal's destination wins.
            Portal bestPeer = null;
            double bestDist = Double.MAX_VALUE;
            for (Portal p : nearby) {
                // 条件: 反向门的 dimensionTo == 源维度
                if (!selfOriginKey.equals(p.dimensionTo)) continue;
                Vec3 peerOrigin = p.getOriginPos();
                if (peerOrigin == null) continue;
                double dist = peerOrigin.m_82554_(selfDest);
                // Strict less-than keeps the first of equally distant candidates in list order.
                if (dist < bestDist) {
                    // 最近配对
                    bestDist = dist;
                    bestPeer = p;
                }
            }
            if (bestPeer != null) {
                vsipPeerCache = bestPeer;
                vsipPeerResolveCooldown = VSIP_PEER_RESOLVE_COOLDOWN;
                return bestPeer;
            }
            // 未找到时复用缓存
            if (vsipPeerCache != null && !vsipPeerCache.m_213877_()) return vsipPeerCache;
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    // destination / 大小镜像同步到 peer.
    // @return true = dirty (改了 peer 的 destination/size)
    @Unique
    private boolean vsipSyncPeerBack() {
        try {
            Portal self = (Portal) (Object) this;
            // 跳过有 reversePortal 的门；只处理空间推断配对的门
            try {
                PortalExtension ext = PortalExtension.get(self);
                // Portals with a reverse link return false without changing anything.
                if (ext != null && ext.reversePortal != null) return false;
            } catch (Throwable ignored) {}

            Portal peer = vsipFindPeer();
            if (peer == null) return false;
            if (peer == self) return false; // 指自

            boolean dirty = false;

            // destination 镜像 (peer.destination = self.origin)
            Vec3 selfOrigin = self.getOriginPos();
            if (selfOrigin != null) {
                // The field is written directly, bypassing setDestination. Example: an origin 3 cm
                // from peer.destination is left alone, while 6 cm causes a write and marks dirty.
                if (peer.destination == null || peer.destination.m_82554_(selfOrigin) >= VSIP_DEST_MIN_DELTA) {
                    peer.destination = selfOrigin;
                    dirty = true;
                }
            }

            // 大小镜像 (只在两边都非特殊形状且 self 未缩放时)
            if (self.specialShape == null && peer.specialShape == null
                    && Math.abs(self.scaling - 1.0) < 0.001) {
                double sw = self.width * self.scaling;
                double sh = self.height * self.scaling;
                // Non-positive sizes are never copied onto the peer.
                if (sw > 0 && sh > 0) {
                    if (Math.abs(peer.width - sw) >= VSIP_SIZE_MIN_DELTA
                            || Math.abs(peer.height - sh) >= VSIP_SIZE_MIN_DELTA) {
                        peer.width = sw;
                        peer.height = sh;
                        dirty = true;
                    }
                }
            }

            if (dirty) {
                // The countdown counts only dirty calls. It starts at 0, so the first dirty call
                // drops it to -1, updates the peer and resets it to 4.
                vsipPeerSyncCooldown--;
                if (vsipPeerSyncCooldown <= 0) {
                    vsipPeerSyncCooldown = VSIP_PEER_SYNC_COOLDOWN;
                    // 重算 peer 缓存
                    try { peer.updateCache(); } catch (Throwable ignored) {}
                }
            }
            return dirty;
        } catch (Throwable t) {
            return false;
        }
    }

    // @return true = dirty (改了 destination/大小/朝向)
    @Unique
    private boolean vsipSyncViewingPointToPeer() {
        try {
            Portal self = (Portal) (Object) this;

            // Pull direction: this portal takes its destination and size from the peer, while
            // orientation is copied only in the case below.
            Portal peer = vsipFindPeer();
            if (peer == null) return false;

            // peer 的 origin 即本门应指向的位置
            Vec3 peerSrcPos = peer.getOriginPos();
            if (peerSrcPos == null) return false;

            boolean dirty = false;

            // destination 同步到 peer 源位置
            if (self.destination == null || self.destination.m_82554_(peerSrcPos) >= VSIP_DEST_MIN_DELTA) {
                // Direct field write, not setDestination. Example: a peer origin that moved 0.04
                // keeps the old destination, while 0.05 meets the threshold and is written.
                self.destination = peerSrcPos;
                dirty = true;
            }

            // 大小镜像: 两边都无 special shape 且 self 未缩放时, self 大小同步为 peer 大小.
            if (self.specialShape == null && peer.specialShape == null
                    && Math.abs(self.scaling - 1.0) < 0.001) {
                // Unlike the push direction, the peer's size is copied without applying any
                // scaling.
                double sw = peer.width;
                double sh = peer.height;
                if (sw > 0 && sh > 0) {
                    if (Math.abs(self.width - sw) >= VSIP_SIZE_MIN_DELTA
                            || Math.abs(self.height - sh) >= VSIP_SIZE_MIN_DELTA) {
                        self.width = sw;
                        self.height = sh;
                        dirty = true;
                    }
                }
            }

            // 本门源位置未被区域覆盖 + peer 在区域上 -> 本门朝向镜像 peer
            // 源位置有区域覆盖时，区域侧管控朝向，这里不 touch
            if (vsipFindRegion(getOriginWorld(), getOriginPos()) == null) {
                Ship dstReg = vsipFindRegion(peer.getOriginWorld(), peer.getOriginPos());
                if (dstReg != null) {
                    try {
                        // 读 peer 实际存的朝向（axisW/axisH/rotation）
                        PortalFollowShipMixin pf = (PortalFollowShipMixin) (Object) peer;
                        DQuaternion peerRot = pf.rotation;
                        Vec3 peerW = pf.axisW, peerH = pf.axisH;
                        // Unit axes have squared length 1, so a squared length of 0.5 or less
                        // marks the peer's axes as not yet usable.
                        if (peerRot == null || peerW == null || peerH == null
                                || peerW.m_82556_() <= 0.5 || peerH.m_82556_() <= 0.5) {
                            // peer 状态未就绪(创建初期)：不 touch，下 tick 再对齐
                        } else {
                            // rotation 取 peer rotation 的共轭
                            this.rotation = peerRot.getConjugated();
                            // axisW/axisH 由 peer rotation 变换 peer 的轴得到, axisW 取反
                            org.joml.Quaterniond q = new org.joml.Quaterniond(
                                    peerRot.x, peerRot.y, peerRot.z, peerRot.w);
                            Vec3 aw = vsipRotateDir(q, peerW);
                            Vec3 ah = vsipRotateDir(q, peerH);
                            if (aw != null && ah != null
                                    && aw.m_82556_() > 0.5 && ah.m_82556_() > 0.5) {
                                // Example: with an identity peer rotation, axisW becomes -peerW
                                // and axisH stays peerH, so the normal W×H points opposite the
                                // peer's. If the turned axes are degenerate, the old axes stay but
                                // rotation is still replaced.
                                this.axisW = aw.m_82490_(-1.0);
                                this.axisH = ah;
                            }
                            // 旋转/axis 变, 让 Portal 惰性缓存(normal/contentDirection)失效，确保 getContentDirection 取到新值.
                            vsipInvalidateDirectionCache();
                            // Dirty is set whenever rotation was replaced, even if the axes were
                            // kept.
                            dirty = true;
                            // 写入后诊断 A.normal·contentDir: >0=朝门外 <0=翻面 =0=侧（每 120 次 1 次）
                            if (vsipOrientDiagCooldown <= 0) {
                                vsipOrientDiagCooldown = 120;
                                try {
                                    Vec3 n = this.axisW.m_82537_(this.axisH).m_82541_();
                                    Vec3 cd = (this.rotation == null)
                                            ? n.m_82490_(-1)
                                            : vsipRotateDir(new Quaterniond(this.rotation.x, this.rotation.y,
                                                    this.rotation.z, this.rotation.w), n.m_82490_(-1));
                                    if (n != null && cd != null) {
                                        double dt = n.m_82526_(cd);
                                        dortenia.mcaurora.xyz.VsipLog.log("[OrientSync] A.normal·contentDir=" + String.format("%.3f", dt)
                                                + " (应>0=朝门外, <0=翻面) rotation=" + this.rotation);
                                    }
                                } catch (Throwable ignored) {}
                            }
                            vsipOrientDiagCooldown--;
                        }
                        } catch (Throwable ignored) {}
                }
            }

            return dirty;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Runs after m_8119_ returns, for every portal. The peer syncs run first, then the ship lookup
     * at the current origin decides whether the follow step runs.
     */
    @Inject(method = "m_8119_", at = @At("TAIL"))
    private void vsipFollowTransformedRegion(CallbackInfo ci) {
        try {
            net.minecraft.world.level.Level originWorld = getOriginWorld();
            Vec3 oldOrigin = getOriginPos();
            if (originWorld == null || oldOrigin == null) return;

            // This flag only gates the throttled updateCache below; the push sync's result is not
            // used.
            boolean syncedViewingPoint = vsipSyncViewingPointToPeer();
            // 空间推断 peer: 同步 destination (peer.destination=self.origin) + 大小镜像.
            vsipSyncPeerBack();

            // After earlier follow steps the current origin already sits on the ship, so this
            // lookup keeps finding the ship as it moves.
            Ship ship = vsipFindRegion(originWorld, oldOrigin);
            // 诊断: 每 120 tick 打印一次 tick 状态
            if (vsipTickDiagCooldown <= 0) {
                vsipTickDiagCooldown = 120;
                dortenia.mcaurora.xyz.VsipLog.log("[Follow] tick portal origin=" + oldOrigin
                        + " dimension=" + originWorld.m_46472_()
                        + " selfRegion=" + (ship == null ? "NONE" : ship.getClass().getSimpleName())
                        + " axisW=" + axisW + " rotation=" + rotation);
            }
            vsipTickDiagCooldown--;
            if (ship == null) {
                // With no ship nothing is captured or restored, and only pull-sync changes are
                // flushed through the throttled updateCache.
                if (syncedViewingPoint) {
                    vsipDestSyncCooldown--;
                    if (vsipDestSyncCooldown <= 0) {
                        vsipDestSyncCooldown = VSIP_DEST_SYNC_COOLDOWN;
                        updateCache();
                    }
                }
                return;

            }

            vsipCaptureBaseValues(ship);

            // Delta is the ship's rotation since capture. Example: base 30° about Y and current
            // 50° about Y give delta 20° about Y.
            Quaterniond curRot = vsipRotationOf(ship);
            Quaterniond delta;
            if (vsipBaseRegionRot != null) {
                Quaterniond baseInv = new Quaterniond(vsipBaseRegionRot).invert();
                delta = new Quaterniond(curRot).mul(baseInv);
            } else {
                delta = curRot;
            }

            // 从 base world pos -> ship 空间 -> cur world pos (含 ship 的旋转和位移变化)
            Vec3 newOrigin;
            if (vsipBaseWorldToShip != null) {
                // The base origin goes into ship space with the capture transform and back out
                // with the current one, keeping its fixed spot on the ship. Example: a ship that
                // moved 5 along x without turning gives the base origin plus 5 in x.
                Vector3d inShip = vsipBaseWorldToShip.transformPosition(
                        new Vector3d(vsipBaseOrigin.m_7096_(), vsipBaseOrigin.m_7098_(), vsipBaseOrigin.m_7094_()));
                Vector3d moved = ship.getShipToWorld().transformPosition(inShip);
                newOrigin = new Vec3(moved.x, moved.y, moved.z);
            } else {
                newOrigin = vsipBaseOrigin;
            }

            // Leaving the border, or having no origin, puts the portal back at its captured pose.
            // The last-applied record is not updated on this path.
            if (newOrigin == null || !vsipInWorldBorder(originWorld, newOrigin)) {
                vsipRestoreBase();
                return;
            }

            // 本帧区域无移动/旋转 -> portal 已在正确位置, 不再重复 setter
            boolean selfMoved = vsipSelfMoved(curRot, newOrigin);
            if (!selfMoved) {
                // 区域没动, 不做任何 setter; 但 peer 同步改了大小/destination 时仍需 updateCache
                if (syncedViewingPoint) {
                    vsipDestSyncCooldown--;
                    if (vsipDestSyncCooldown <= 0) {
                        vsipDestSyncCooldown = VSIP_DEST_SYNC_COOLDOWN;
                        updateCache();
                    }
                }
                return;
            }

            // portal 绑定 OWN region, 每 200 tick 打印一次旋转 + 绑定的 region class
            if (vsipDiagCooldown <= 0) {
                vsipDiagCooldown = 200;
                dortenia.mcaurora.xyz.VsipLog.log("[Follow] portal at " + oldOrigin
                        + " -> follows OWN region " + ship.getClass().getSimpleName()
                        + " selfMoved=" + selfMoved
                        + " regionRot=(" + curRot.x + "," + curRot.y + "," + curRot.z + "," + curRot.w + ")"
                        + " baseOrigin=" + vsipBaseOrigin);
            }
            vsipDiagCooldown--;

            // origin 变化才 setter
            boolean originMoved = vsipBaseOrigin == null || newOrigin.m_82554_(getOriginPos()) > VSIP_MOVE_MIN_DELTA;
            if (originMoved) {
                setOriginPos(newOrigin);
            }

            // 用 delta 旋转传送门方向
            Vec3 newAxisW = vsipRotateDir(delta, vsipBaseAxisW);
            Vec3 newAxisH = vsipRotateDir(delta, vsipBaseAxisH);
            // The axes are always the base axes turned by delta. A squared length under 0.5 means
            // a near-zero axis, and the portal returns to its base pose.
            if (newAxisW == null || newAxisH == null
                    || newAxisW.m_82556_() < 0.5 || newAxisH.m_82556_() < 0.5) {
                dortenia.mcaurora.xyz.VsipLog.log("[Follow] degenerate axis after rotation, restoring base");
                vsipRestoreBase();
                return;
            }
            this.axisW = newAxisW;
            this.axisH = newAxisH;

            // 新 rotation = baseRot * delta^-1, 抵消区域旋转对内容朝向的影响
            if (vsipBaseRot != null) {
                // Example: an identity base with delta 20° about Y gives rotation -20° about Y.
                Quaterniond baseQ = new Quaterniond(vsipBaseRot.x, vsipBaseRot.y, vsipBaseRot.z, vsipBaseRot.w);
                Quaterniond phiR = baseQ.mul(new Quaterniond(delta).invert());
                this.rotation = new DQuaternion(phiR.x, phiR.y, phiR.z, phiR.w);
            } else {
                Quaterniond phiR = new Quaterniond(delta).invert();
                this.rotation = new DQuaternion(phiR.x, phiR.y, phiR.z, phiR.w);
            }

            // 旋转/axis 变, 让 Portal 惰性缓存(normal/contentDirection)失效，确保 getContentDirection 取到新值.
            vsipInvalidateDirectionCache();

            // The pose is recorded only after a full step, so vsipSelfMoved compares against what
            // was last applied.
            vsipLastSelfOrigin = newOrigin;
            vsipLastSelfRegionRot = curRot;

            // updateCache
            if (--vsipCacheCooldown <= 0) {
                vsipCacheCooldown = VSIP_DEST_SYNC_COOLDOWN;
                updateCache();
            }

        } catch (Throwable t) {
            // never crash the tick
            try { if (vsipCaptured) vsipRestoreBase(); } catch (Throwable ignored) {}
            // Any throw in the step restores the base pose if one was captured, then logs; the
            // throw is not passed on.
            dortenia.mcaurora.xyz.VsipLog.log("[Follow] exception during follow, restored base", t);
        }
    }
}
