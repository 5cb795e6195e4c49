// Stand-in for Valkyrien Skies' vector conversions between the game and JOML.
package org.valkyrienskies.mod.common.util;

import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class VectorConversionsMCKt {
    public static Vec3 toMinecraft(Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    public static Vector3d toJOMLD(Vec3i v) {
        return new Vector3d(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }
}
