// Stand-in for Immersive Portals' Portal: origin, axes, size, scaling, destination and rotation, with a lazily cached normal and content direction.
package qouteall.imm_ptl.core.portal;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import qouteall.q_misc_util.my_util.DQuaternion;

public class Portal extends Entity {
    public Vec3 axisW;
    public Vec3 axisH;
    public double width;
    public double height;
    public double scaling = 1;
    /** A non-rectangular shape; none here. */
    public Object specialShape;
    public ResourceKey<Level> dimensionTo;
    public Vec3 destination;
    protected DQuaternion rotation;
    private Vec3 normal;
    private Vec3 contentDirection;

    public Portal(Level level) {
        super(level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
    }

    public Level getOriginWorld() { return m_9236_(); }
    public Vec3 getOriginPos() { return m_20182_(); }
    public void setOriginPos(Vec3 pos) { m_146884_(pos); }
    public Vec3 getDestPos() { return destination; }
    public void setDestination(Vec3 pos) { destination = pos; }
    public DQuaternion getRotation() { return rotation; }
    public void setRotation(DQuaternion rotation) { this.rotation = rotation; }

    /** The destination level; only the server's levels are reachable here. */
    public Level getDestWorld() {
        // On a client level this gives null, unlike Immersive Portals, which there gives the
        // client's level of that dimension.
        return m_9236_() instanceof ServerLevel level ? level.m_7654_().m_129880_(dimensionTo) : null;
    }

    public Vec3 getNormal() {
        if (normal == null) normal = axisW.m_82537_(axisH).m_82541_();
        return normal;
    }

    public Vec3 getContentDirection() {
        if (contentDirection == null) {
            Vec3 back = getNormal().m_82490_(-1);
            contentDirection = rotation == null ? back : rotation.rotate(back);
        }
        return contentDirection;
    }

    public void updateCache() {
        normal = null;
        contentDirection = null;
    }
}
