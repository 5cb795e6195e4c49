// Stand-in for Valkyrien Skies' ship data: id, yard box, chunk claim and a settable pose, from which its transforms come.
package org.valkyrienskies.core.impl.game.ships;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.properties.ChunkClaim;

public class ShipDataCommon implements LoadedServerShip, ClientShip {
    private final long id;
    private final String chunkClaimDimension;
    private final ChunkClaim chunkClaim;
    private final AABBic shipAABB;
    /** The yard point that sits at the ship's world position. */
    private final Vector3d positionInShip;
    private final Vector3d position = new Vector3d();
    private final Quaterniond rotation = new Quaterniond();

    /** The ship starts with its yard centre at that world position, unrotated. */
    public ShipDataCommon(long id, String chunkClaimDimension, ChunkClaim chunkClaim, AABBic shipAABB, Vector3dc position) {
        this.id = id;
        this.chunkClaimDimension = chunkClaimDimension;
        this.chunkClaim = chunkClaim;
        this.shipAABB = shipAABB;
        this.positionInShip = new Vector3d(shipAABB.minX() + shipAABB.maxX(), shipAABB.minY() + shipAABB.maxY(),
            shipAABB.minZ() + shipAABB.maxZ()).mul(0.5);
        this.position.set(position);
    }

    public void setPose(Vector3dc position, Quaterniondc rotation) {
        this.position.set(position);
        this.rotation.set(rotation);
    }

    public Vector3dc getPosition() { return position; }

    @Override public long getId() { return id; }
    @Override public ChunkClaim getChunkClaim() { return chunkClaim; }
    @Override public String getChunkClaimDimension() { return chunkClaimDimension; }
    @Override public AABBic getShipAABB() { return shipAABB; }

    @Override
    public AABBdc getWorldAABB() {
        return new AABBd(shipAABB.minX(), shipAABB.minY(), shipAABB.minZ(), shipAABB.maxX(), shipAABB.maxY(), shipAABB.maxZ())
            .transform(getShipToWorld());
    }

    /**
     * Built only from position, rotation and the yard-centre offset, with no scaling term; a
     * Valkyrien Skies ship transform also carries a scale.
     */
    @Override
    public Matrix4dc getShipToWorld() {
        return new Matrix4d().translation(position).rotate(rotation)
            .translate(-positionInShip.x, -positionInShip.y, -positionInShip.z);
    }

    @Override
    public Matrix4dc getWorldToShip() {
        return new Matrix4d(getShipToWorld()).invert();
    }
}
