// Stand-in for Valkyrien Skies' game utilities: ship lookups by level, position and box, and dimension ids.
package org.valkyrienskies.mod.common;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.primitives.AABBd;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.LoadedShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.apigame.world.ClientShipWorldCore;

public final class VSGameUtilsKt {
    private static final String DIMENSION_PREFIX = "minecraft:dimension:";

    public static ClientShipWorldCore getShipObjectWorld(Minecraft mc) {
        return mc.shipObjectWorld;
    }

    public static String getDimensionId(Level level) {
        ResourceKey<Level> key = level.m_46472_();
        return DIMENSION_PREFIX + key.namespace() + ":" + key.path();
    }

    public static ResourceKey<Level> getResourceKey(String dimensionId) {
        String[] parts = dimensionId.substring(DIMENSION_PREFIX.length()).split(":", 2);
        return new ResourceKey<>(parts[0], parts[1]);
    }

    /** The ships of the level's side whose claim lies in the level's dimension. */
    public static List<Ship> getAllShips(Level level) {
        Iterable<? extends Ship> all = level instanceof ServerLevel server
            ? server.m_7654_().shipObjectWorld.getAllShips()
            : Minecraft.m_91087_().shipObjectWorld.getAllShips();
        String dimension = getDimensionId(level);
        List<Ship> ships = new ArrayList<>();
        for (Ship ship : all) if (dimension.equals(ship.getChunkClaimDimension())) ships.add(ship);
        return ships;
    }

    private static Ship managing(Level level, int chunkX, int chunkZ) {
        for (Ship ship : getAllShips(level)) if (ship.getChunkClaim().contains(chunkX, chunkZ)) return ship;
        return null;
    }

    public static Ship getShipManagingPos(Level level, BlockPos pos) {
        return managing(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static Ship getShipManagingPos(Level level, double x, double y, double z) {
        return getShipManagingPos(level, BlockPos.m_274561_(x, y, z));
    }

    public static LoadedShip getShipObjectManagingPos(Level level, double x, double y, double z) {
        // Any ship that manages the position is cast here, so a ship that is not a LoadedShip
        // makes this throw. Valkyrien Skies instead looks the position up among loaded ships only.
        return (LoadedShip) getShipManagingPos(level, x, y, z);
    }

    public static LoadedServerShip getShipObjectManagingPos(ServerLevel level, ChunkPos pos) {
        return (LoadedServerShip) managing(level, pos.f_45578_, pos.f_45579_);
    }

    public static Iterable<Ship> getShipsIntersecting(Level level, AABB box) {
        AABBd query = new AABBd(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
        List<Ship> ships = new ArrayList<>();
        for (Ship ship : getAllShips(level)) if (ship.getWorldAABB().intersectsAABB(query)) ships.add(ship);
        return ships;
    }
}
