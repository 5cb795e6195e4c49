/*
 * Checks, on a test server with an overworld and a nether, how ship chunks and the world under a
 * ship reach players through Immersive Portals chunk tracking. setUp registers one ship that
 * claims chunks 1000 and 1001 at z 1000; its yard maps to world position (0,80,0) with a quarter
 * turn about Y. Most tests drive the code with tickServer, or with
 * NewChunkTrackingGraph.updateForPlayer for a single player, and then read back each player's
 * chunk loaders and the per-chunk watch records. The later tests run yard points through the
 * ship's pose to find the world chunks they expect.
 */
package dortenia.mcaurora.xyz;

import static dortenia.mcaurora.xyz.Fixtures.NETHER;
import static dortenia.mcaurora.xyz.Fixtures.OVERWORLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.primitives.AABBi;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.properties.ChunkClaim;
import org.valkyrienskies.core.impl.game.ships.ShipDataCommon;
import org.valkyrienskies.mod.common.world.ChunkManagement;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.chunk_loading.DimensionalChunkPos;
import qouteall.imm_ptl.core.chunk_loading.NewChunkTrackingGraph;
import qouteall.imm_ptl.core.chunk_loading.NewChunkTrackingGraph.PlayerWatchRecord;

class ChunkTrackingTest {
    private MinecraftServer server;
    private ServerLevel overworld;
    private ShipDataCommon ship;

    @BeforeEach
    void setUp() {
        server = new MinecraftServer(OVERWORLD, NETHER);
        overworld = server.m_129880_(OVERWORLD);
        // With chunkX 1000 the ship claims chunks x 1000 to 1001 at z 1000, and its yard box spans
        // blocks x 16000 to 16031, y 60 to 70 and z 16000 to 16015.
        ship = Fixtures.ship(1, OVERWORLD, 1000, 1000, new Vector3d(0, 80, 0));
        // The quarter turn makes the yard-to-world mapping more than a shift, so chunksUnderShip
        // has to apply the full transform.
        ship.setPose(new Vector3d(0, 80, 0), new Quaterniond().rotateY(Math.PI / 2));
        server.shipObjectWorld.getAllShips().add(ship);
    }

    private ServerPlayer player(ServerLevel level, Vec3 at) {
        ServerPlayer player = new ServerPlayer(level);
        player.m_146884_(at);
        server.players.add(player);
        return player;
    }

    /**
     * Yields null both when the dimension and chunk have no record map at all and when the map
     * holds no record for this player.
     */
    private static PlayerWatchRecord record(ServerPlayer player, ResourceKey<Level> dimension, long[] chunk) {
        Map<ServerPlayer, PlayerWatchRecord> records = NewChunkTrackingGraph.getChunkRecords(dimension, (int) chunk[0], (int) chunk[1]);
        return records == null ? null : records.get(player);
    }

    /**
     * The two chunks the setUp ship claims, each as {x, z}.
     */
    private static final long[][] SHIP_CHUNKS = {{1000, 1000}, {1001, 1000}};

    /**
     * Expected loaders for the setUp ship: one radius-0 loader per claimed chunk; assertEquals
     * compares them with the player's loaders by equals.
     */
    private static Set<ChunkLoader> shipLoaders() {
        return Set.of(new ChunkLoader(new DimensionalChunkPos(OVERWORLD, 1000, 1000), 0),
            new ChunkLoader(new DimensionalChunkPos(OVERWORLD, 1001, 1000), 0));
    }

    // J7: ship chunks reach the players that watch the ship

    @Test
    void shipChunksReachThePlayersWatchingTheShip() throws ReflectiveOperationException {
        // (10,80,10) lies about 14 blocks from the ship's world position (0,80,0).
        ServerPlayer first = player(overworld, new Vec3(10, 80, 10));
        server.tickServer();
        assertEquals(shipLoaders(), NewChunkTrackingGraph.getPlayerChunkLoaders(first));
        for (long[] chunk : SHIP_CHUNKS) assertNotNull(record(first, OVERWORLD, chunk));
        List<Object> executed = new ArrayList<>();
        server.shipObjectWorld.executedWatchTasks.forEach(executed::add);
        // The count matches the two entries of SHIP_CHUNKS, and nothing has been unwatched yet.
        assertEquals(2, executed.size());
        assertFalse(server.shipObjectWorld.executedUnwatchTasks.iterator().hasNext());

        // A second watcher near the ship receives the same two loaders on its first tick.
        ServerPlayer second = player(overworld, new Vec3(-10, 80, 0));
        server.tickServer();
        assertEquals(shipLoaders(), NewChunkTrackingGraph.getPlayerChunkLoaders(second));

        // The new point is about 1414 blocks from (0,80,0), so after the tick the first player
        // must hold no loader and no record for either ship chunk.
        first.m_146884_(new Vec3(1000, 80, 1000));
        server.tickServer();
        assertTrue(server.shipObjectWorld.executedUnwatchTasks.iterator().hasNext());
        assertEquals(Set.of(), NewChunkTrackingGraph.getPlayerChunkLoaders(first));
        for (long[] chunk : SHIP_CHUNKS) assertNull(record(first, OVERWORLD, chunk));

        // The ship's loader is forgotten once no player watches the ship.
        Field loaders = ChunkManagement.class.getDeclaredField("shipChunkLoader");
        // get(null) reads it as a static field.
        loaders.setAccessible(true);
        // The second player still watches, so the ship keeps its entry.
        assertTrue(((Map<?, ?>) loaders.get(null)).containsKey(ship));
        second.m_146884_(new Vec3(1000, 80, 1000));
        server.tickServer();
        // Once the second player has moved off as well, the entry is gone.
        assertFalse(((Map<?, ?>) loaders.get(null)).containsKey(ship));
    }

    /**
     * Ship 3 claims six chunks (x 2000 to 2002, z 2000 to 2001). Its yard box, x 32000 to 32047
     * and z 32000 to 32031, lies inside them, and its yard maps to (5000,80,5000).
     */
    @Test
    void playerLeavingKeepsTheShipChunksOfThoseStillWatching() {
        server.shipObjectWorld.getAllShips().add(new ShipDataCommon(3, Fixtures.dimensionId(OVERWORLD),
            new ChunkClaim(2000, 2000, 2002, 2001), new AABBi(32000, 60, 32000, 32047, 70, 32031), new Vector3d(5000, 80, 5000)));
        // Expected loaders: one of radius 0 per claimed chunk, six in all.
        Set<ChunkLoader> loaders = new HashSet<>();
        for (int x = 2000; x <= 2002; x++) {
            for (int z = 2000; z <= 2001; z++) loaders.add(new ChunkLoader(new DimensionalChunkPos(OVERWORLD, x, z), 0));
        }
        ServerPlayer first = player(overworld, new Vec3(5010, 80, 5000));
        // The players stand 10 and 71 blocks from the ship's world position, so both watch it.
        ServerPlayer second = player(overworld, new Vec3(5071, 80, 5000));
        server.tickServer();
        first.m_146884_(new Vec3(9000, 80, 9000));
        // Two ticks, so the check covers the tick that drops the first player and the one after
        // it; on both, the second player must still hold all six loaders and records.
        for (int tick = 0; tick < 2; tick++) {
            server.tickServer();
            assertEquals(Set.of(), NewChunkTrackingGraph.getPlayerChunkLoaders(first));
            assertEquals(loaders, NewChunkTrackingGraph.getPlayerChunkLoaders(second));
            for (ChunkLoader loader : loaders) {
                // Loader centres give the {x, z} form that record takes.
                long[] chunk = {loader.center().x(), loader.center().z()};
                assertNull(record(first, OVERWORLD, chunk));
                assertNotNull(record(second, OVERWORLD, chunk));
            }
        }

        // A player joining later, 10 blocks on the other side, gets all six loaders in one tick.
        ServerPlayer third = player(overworld, new Vec3(4990, 80, 5000));
        server.tickServer();
        assertEquals(loaders, NewChunkTrackingGraph.getPlayerChunkLoaders(third));
        second.m_146884_(new Vec3(9000, 80, 9000));
        third.m_146884_(new Vec3(9000, 80, 9000));
        // Both remaining watchers leave in the same tick, and both must end with no loaders.
        server.tickServer();
        assertEquals(Set.of(), NewChunkTrackingGraph.getPlayerChunkLoaders(second));
        assertEquals(Set.of(), NewChunkTrackingGraph.getPlayerChunkLoaders(third));
    }

    // J8: a player in a ship's yard watches the world chunks under the ship

    private long[][] chunksUnderShip() {
        // Maps the centre of each claimed chunk to the world chunk beneath it: block x chunkX*16+8
        // and z 16008 (the centre of chunk z 1000) at y 64, sent through getShipToWorld.
        long[][] chunks = new long[2][];
        for (int i = 0; i < 2; i++) {
            Vector3d at = ship.getShipToWorld().transformPosition(new Vector3d(SHIP_CHUNKS[i][0] * 16 + 8, 64, 16008));
            // Flooring before the shift by 4 rounds negatives down: world x -16.5 floors to -17,
            // giving chunk -2, where truncating to -16 would give chunk -1.
            chunks[i] = new long[] {(long) Math.floor(at.x) >> 4, (long) Math.floor(at.z) >> 4};
        }
        return chunks;
    }

    @Test
    void playerInTheYardWatchesTheWorldUnderTheShip() {
        // (16008,64,16008) is inside the ship's yard box, in claimed chunk (1000,1000).
        ServerPlayer player = player(overworld, new Vec3(16008, 64, 16008));
        // If under were {(5,7),(5,8)}, the radius-1 loader below would sit at (5,6), one chunk
        // from under[0] and two from under[1].
        long[][] under = chunksUnderShip();
        // A loader of radius 1 whose edge covers the first chunk under the ship but not the second.
        PortalAPI.addChunkLoaderForPlayer(player, new ChunkLoader(new DimensionalChunkPos(OVERWORLD,
            (int) (2 * under[0][0] - under[1][0]), (int) (2 * under[0][1] - under[1][1])), 1));
        // A distant radius-0 loader at chunk (300,300) shows later that leaving the yard keeps
        // chunks that loaders hold.
        PortalAPI.addChunkLoaderForPlayer(player, new ChunkLoader(new DimensionalChunkPos(OVERWORLD, 300, 300), 0));
        // Recomputes this player's records directly, without a server tick.
        NewChunkTrackingGraph.updateForPlayer(player);
        // under[0] keeps distance 1 from the radius-1 loader's edge rather than taking the ship
        // watch's value; under[1] is held by the ship watch alone, at distance 0.
        assertEquals(1, record(player, OVERWORLD, under[0]).distanceToSource, "the loader's record stays as it was");
        assertEquals(0, record(player, OVERWORLD, under[1]).distanceToSource);

        // Leaving the yard drops the ship's chunks, and the loader's chunk stays.
        NewChunkTrackingGraph.getPlayerChunkLoaders(player).removeIf(l -> l.radius() == 1);
        // (-500,64,-500) is outside the yard box.
        player.m_146884_(new Vec3(-500, 64, -500));
        NewChunkTrackingGraph.updateForPlayer(player);
        // getChunkRecords itself returns null, so no player at all keeps a record for these
        // chunks.
        for (long[] chunk : under) assertNull(NewChunkTrackingGraph.getChunkRecords(OVERWORLD, (int) chunk[0], (int) chunk[1]));
        assertNotNull(record(player, OVERWORLD, new long[] {300, 300}));
    }

    @Test
    void changingDimensionDropsTheShipWatchesOfTheOldDimensionOnly() {
        ServerPlayer player = player(overworld, new Vec3(16008, 64, 16008));
        long[][] under = chunksUnderShip();
        // The first update records the chunks under the ship in the overworld.
        NewChunkTrackingGraph.updateForPlayer(player);
        player.setLevel(server.m_129880_(NETHER));
        // The new point is the centre of chunk under[0], taken in nether coordinates.
        player.m_146884_(new Vec3(under[0][0] * 16 + 8, 64, under[0][1] * 16 + 8));
        NewChunkTrackingGraph.updateForPlayer(player);
        for (long[] chunk : under) assertNull(record(player, OVERWORLD, chunk));
        // The nether record at the same x and z shows that only the old dimension's ship watches
        // were dropped.
        assertNotNull(record(player, NETHER, under[0]));
    }

    @Test
    void dimensionWithoutRecordMapChangesNothing() {
        // A key the test server was not built with, so it has no record map.
        ResourceKey<Level> unloaded = new ResourceKey<>("test", "unloaded");
        // Reassigning the field makes chunksUnderShip use ship 2's transform.
        ship = Fixtures.ship(2, unloaded, 1000, 1000, new Vector3d(0, 80, 0));
        server.shipObjectWorld.getAllShips().add(ship);
        ServerPlayer player = player(new ServerLevel(server, unloaded), new Vec3(16008, 64, 16008));
        NewChunkTrackingGraph.updateForPlayer(player);
        // The update must finish without creating a record for this dimension.
        for (long[] chunk : chunksUnderShip()) assertNull(record(player, unloaded, chunk));
    }

    // J9: entities on ships are tracked by their world position

    @Test
    void entityOnShipIsTrackedByItsWorldPosition() {
        // onShip stands at a yard point a few blocks from the yard centre, so its world position
        // lands near this player; farAway has both coordinates negated and is far away in either
        // frame.
        ServerPlayer player = player(overworld, new Vec3(10, 80, 10));
        Entity onShip = new Entity(overworld);
        onShip.m_146884_(new Vec3(16008, 64, 16008));
        Entity farAway = new Entity(overworld);
        farAway.m_146884_(new Vec3(-16008, 64, -16008));
        // hidden is two blocks from the player, but its m_6459_ override returns false for every
        // player.
        Entity hidden = new Entity(overworld) {
            @Override
            public boolean m_6459_(ServerPlayer p) {
                return false;
            }
        };
        hidden.m_146884_(new Vec3(12, 80, 12));
        for (Entity e : List.of(onShip, farAway, hidden)) overworld.m_7967_(e);

        server.tickServer();

        // seenBy holds the players tracking each entity, and only the entity on the ship is
        // expected to include this player.
        assertTrue(overworld.chunkMap.entityMap.get(onShip).seenBy.contains(player));
        assertFalse(overworld.chunkMap.entityMap.get(farAway).seenBy.contains(player));
        assertFalse(overworld.chunkMap.entityMap.get(hidden).seenBy.contains(player));
    }
}
