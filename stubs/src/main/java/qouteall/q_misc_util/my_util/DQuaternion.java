// Stand-in for Immersive Portals' DQuaternion: an immutable double quaternion.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class DQuaternion {
    public final double x;
    public final double y;
    public final double z;
    public final double w;

    public DQuaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public DQuaternion getConjugated() {
        return new DQuaternion(-x, -y, -z, w);
    }

    public Vec3 rotate(Vec3 v) {
        Vector3d r = new Quaterniond(x, y, z, w).transform(new Vector3d(v.m_7096_(), v.m_7098_(), v.m_7094_()));
        return new Vec3(r.x, r.y, r.z);
    }

    @Override
    public String toString() {
        return "DQuaternion(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
