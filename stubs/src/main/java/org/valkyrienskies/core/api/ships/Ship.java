// Stand-in for Valkyrien Skies' Ship: id, chunk claim, yard box and transforms.
package org.valkyrienskies.core.api.ships;

import org.joml.Matrix4dc;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.properties.ChunkClaim;

public interface Ship {
    long getId();

    ChunkClaim getChunkClaim();

    String getChunkClaimDimension();

    AABBic getShipAABB();

    AABBdc getWorldAABB();

    Matrix4dc getShipToWorld();

    Matrix4dc getWorldToShip();
}
