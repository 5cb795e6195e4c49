/*
 * Builds shared test objects: the two dimension keys, Valkyrien Skies dimension id strings,
 * two-chunk ships, sized portals added to their level, and a capture of the lines a call appends
 * to logs/vsip.log.
 */
package dortenia.mcaurora.xyz;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.primitives.AABBi;
import org.valkyrienskies.core.api.ships.properties.ChunkClaim;
import org.valkyrienskies.core.impl.game.ships.ShipDataCommon;

import qouteall.imm_ptl.core.portal.Portal;

/** Shared test setup: ships, portals and the lines a call adds to logs/vsip.log. */
final class Fixtures {
    static final ResourceKey<Level> OVERWORLD = Level.f_46428_;
    static final ResourceKey<Level> NETHER = Level.f_46429_;

    private Fixtures() {}

    static String dimensionId(ResourceKey<Level> dimension) {
        // The overworld, with namespace minecraft and path overworld, gives
        // "minecraft:dimension:minecraft:overworld", the text ClientTest expects in the ShipDiag
        // log.
        return "minecraft:dimension:" + dimension.namespace() + ":" + dimension.path();
    }

    /** A ship claiming chunks x..x+1 at z, its yard block box inside them, its yard centre at the world position. */
    static ShipDataCommon ship(long id, ResourceKey<Level> dimension, int chunkX, int chunkZ, Vector3d worldPos) {
        // chunkX 1000 and chunkZ 1000 give a claim of x 1000 to 1001 at z 1000 and a box of x
        // 16000 to 16031, y 60 to 70, z 16000 to 16015.
        return new ShipDataCommon(id, dimensionId(dimension), new ChunkClaim(chunkX, chunkZ, chunkX + 1, chunkZ),
            new AABBi(chunkX * 16, 60, chunkZ * 16, chunkX * 16 + 31, 70, chunkZ * 16 + 15), worldPos);
    }

    /**
     * Gives a 2 by 3 portal spanning x and y, places its origin, then passes it to its level's
     * m_7967_; the generic type returns subclasses such as BreakablePortalEntity with their own
     * type.
     */
    static <P extends Portal> P portal(P portal, Vec3 origin) {
        portal.axisW = new Vec3(1, 0, 0);
        portal.axisH = new Vec3(0, 1, 0);
        portal.width = 2;
        portal.height = 3;
        portal.setOriginPos(origin);
        portal.m_9236_().m_7967_(portal);
        return portal;
    }

    static List<String> logged(Runnable action) {
        new File("logs").mkdirs();
        // "rw" creates a missing file. Only the bytes added after the starting length are read
        // back, and an IOException fails the test as an AssertionError.
        try (RandomAccessFile log = new RandomAccessFile("logs/vsip.log", "rw")) {
            long before = log.length();
            action.run();
            byte[] added = new byte[(int) (log.length() - before)];
            log.seek(before);
            log.readFully(added);
            return new String(added, StandardCharsets.UTF_8).lines().toList();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
