/*
 * Covers client-side ship handling: which ship removals the client ship world carries out, when a
 * yard entity renders across portals, how a portal's rotation shows on a ship, the ShipDiag and
 * SodiumDiag log lines, and the MainViewAreaHolder accessors. setUp builds an overworld
 * ClientLevel, a ViewArea over a shared ChunkRenderDispatcher, and a Minecraft whose LevelRenderer
 * wraps that area. It then sets f_91073_ to the level and f_91074_ to a Player.
 * ClientWorldLoader.worldRendererMap is static, so each setUp clears it to keep one test's
 * renderers out of the next.
 */
package dortenia.mcaurora.xyz;

import static dortenia.mcaurora.xyz.Fixtures.NETHER;
import static dortenia.mcaurora.xyz.Fixtures.OVERWORLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import dortenia.mcaurora.xyz.mixin.MixinViewAreaVanillaAcessor;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher.RenderChunk;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.impl.game.ships.ShipDataCommon;
import org.valkyrienskies.core.impl.game.ships.ShipObjectClientWorld;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.CrossPortalEntityRenderer;
import qouteall.q_misc_util.my_util.DQuaternion;

class ClientTest {
    /**
     * One dispatcher serves every view area, so the renderer-access test can compare identities
     * against it.
     */
    private final ChunkRenderDispatcher dispatcher = new ChunkRenderDispatcher();
    private ClientLevel level;
    private ViewArea viewArea;
    private Minecraft mc;
    private ShipObjectClientWorld ships;

    @BeforeEach
    void setUp() {
        level = new ClientLevel(OVERWORLD);
        viewArea = new ViewArea(dispatcher, level);
        mc = new Minecraft(new LevelRenderer(viewArea));
        mc.f_91073_ = level;
        mc.f_91074_ = new Player(level);
        ships = mc.shipObjectWorld;
        ClientWorldLoader.worldRendererMap.clear();
    }

    /**
     * Keys 0 to count-1, one RenderChunk each; the tests check only identity and the size that
     * gets logged.
     */
    private static Long2ObjectMap<RenderChunk[]> shipRenderChunks(int count) {
        Long2ObjectMap<RenderChunk[]> map = new Long2ObjectOpenHashMap<>();
        for (int i = 0; i < count; i++) map.put(i, new RenderChunk[] {new RenderChunk()});
        return map;
    }

    // J10: the client ignores removal of a ship of another dimension

    @Test
    void removalOfAShipOfAnotherDimensionIsIgnored() {
        ships.addShip(Fixtures.ship(1, NETHER, 1000, 1000, new Vector3d()));
        ships.addShip(Fixtures.ship(2, OVERWORLD, 2000, 2000, new Vector3d()));
        // The client level is the overworld, so the removal of nether ship 1 is skipped and
        // overworld ship 2 is removed; id 3 was never added and must not throw.
        ships.removeShip(1);
        ships.removeShip(2);
        ships.removeShip(3);
        assertNotNull(ships.getAllShips().getById(1));
        assertNull(ships.getAllShips().getById(2));
    }

    @Test
    void removalGoesAheadWithoutPlayerOrLevel() {
        // Each pass calls setUp again for a fresh client and then nulls one field, f_91074_ on
        // pass 0 and f_91073_ on pass 1; either way the nether ship is removed.
        for (int missing = 0; missing < 2; missing++) {
            setUp();
            if (missing == 0) mc.f_91074_ = null;
            else mc.f_91073_ = null;
            ships.addShip(Fixtures.ship(1, NETHER, 1000, 1000, new Vector3d()));
            ships.removeShip(1);
            assertNull(ships.getAllShips().getById(1));
        }
    }

    // J11: entities in ship chunks always render across portals

    @Test
    void entityInShipChunksRendersAcrossPortals() {
        ClientLevel netherLevel = new ClientLevel(NETHER);
        // Ship 1 claims chunks 1000 and 1001 at z 1000, so (16008,64,16008) falls in its chunk
        // (1000,1000).
        ships.addShip(Fixtures.ship(1, NETHER, 1000, 1000, new Vector3d()));
        Entity inYard = new Entity(netherLevel);
        inYard.m_146884_(new Vec3(16008, 64, 16008));
        // ordinary is given no position.
        Entity ordinary = new Entity(netherLevel);
        assertTrue(CrossPortalEntityRenderer.shouldRenderEntityNow(inYard));
        assertFalse(CrossPortalEntityRenderer.shouldRenderEntityNow(ordinary));
    }

    // J12: the portal picture stays upright on the client

    @Test
    void portalOnAShipShowsOnlyItsYawOnTheClient() {
        Quaterniond yaw = new Quaterniond().rotateY(0.5);
        // yaw is 0.5 rad about Y, and yawAndRoll adds 0.3 rad about Z on top of it.
        Quaterniond yawAndRoll = new Quaterniond(yaw).rotateZ(0.3);
        DQuaternion rotation = new DQuaternion(yawAndRoll.x, yawAndRoll.y, yawAndRoll.z, yawAndRoll.w);
        ShipDataCommon ship = Fixtures.ship(1, OVERWORLD, 1000, 1000, new Vector3d(0, 80, 0));
        ships.addShip(ship);
        // (4,80,2) is a few blocks from ship 1's world position (0,80,0), so the portal counts as
        // on the ship.
        Portal onShip = Fixtures.portal(new Portal(level), new Vec3(4, 80, 2));
        onShip.setRotation(rotation);
        DQuaternion upright = onShip.getRotation();
        // An |dot| of 1 means the stored rotation equals yaw alone, since q and -q are the same
        // rotation, so the roll is dropped.
        assertEquals(1, Math.abs(yaw.dot(new Quaterniond(upright.x, upright.y, upright.z, upright.w))), 1e-9);

        // (400,80,2) is far from the ship, so the given object itself comes back.
        Portal offShip = Fixtures.portal(new Portal(level), new Vec3(400, 80, 2));
        offShip.setRotation(rotation);
        assertSame(rotation, offShip.getRotation());
        onShip.setRotation(null);
        assertNull(onShip.getRotation());

        // A server-side portal at the same spot, with the same ship registered, keeps the full
        // rotation: the yaw-only view applies to client levels only.
        MinecraftServer server = new MinecraftServer(OVERWORLD);
        server.shipObjectWorld.getAllShips().add(ship);
        Portal onServer = Fixtures.portal(new Portal(server.m_129880_(OVERWORLD)), new Vec3(4, 80, 2));
        onServer.setRotation(rotation);
        assertSame(rotation, onServer.getRotation());
    }

    // J13: client ship add and remove are logged

    @Test
    void shipAddAndRemoveAreLogged() {
        // Fixtures.logged returns just the lines that these two calls add to the log file.
        List<String> lines = Fixtures.logged(() -> {
            ships.addShip(Fixtures.ship(7, OVERWORLD, 1000, 1000, new Vector3d()));
            ships.removeShip(7);
        });
        assertEquals(2, lines.size());
        // Lines start with a timestamp, hence endsWith; the dimension text is Fixtures.dimensionId
        // of the overworld.
        assertTrue(lines.get(0).endsWith("[ShipDiag] client addShip id=7 dimension=minecraft:dimension:minecraft:overworld"));
        assertTrue(lines.get(1).endsWith("[ShipDiag] client removeShip id=7"));
    }

    // J14: Embeddium's chunk-layer drawing is logged with the ship render chunks

    @Test
    void chunkLayerDrawingIsLoggedOnceEvery200Calls() {
        // Two ship render chunks sit on the main view area, and the log line reports that count.
        MainViewAreaHolder.vsipSetShipRenderChunks(viewArea, shipRenderChunks(2));
        SodiumWorldRenderer renderer = new SodiumWorldRenderer();
        List<String> lines = Fixtures.logged(() -> {
            // 201 calls give exactly two lines at one line per 200 calls, which holds when the
            // first of the calls is logged.
            for (int i = 0; i < 201; i++) renderer.drawChunkLayer();
        });
        assertEquals(2, lines.size());
        for (String line : lines) assertTrue(line.endsWith("[SodiumDiag] drawChunkLayer: ship render chunks=2"));
    }

    // J15: renderer access

    @Test
    void rendererAccessFindsViewAreasAndShipRenderChunks() {
        ClientLevel netherLevel = new ClientLevel(NETHER);
        ViewArea netherArea = new ViewArea(dispatcher, netherLevel);
        // The renderer map gets its own overworld view area, separate from viewArea, so the next
        // assertion shows the main view area comes from mc's LevelRenderer.
        ClientWorldLoader.worldRendererMap.put(OVERWORLD, new LevelRenderer(new ViewArea(dispatcher, level)));
        ClientWorldLoader.worldRendererMap.put(NETHER, new LevelRenderer(netherArea));

        assertSame(viewArea, MainViewAreaHolder.vsipGetMainViewArea());
        Long2ObjectMap<RenderChunk[]> mainShips = shipRenderChunks(1);
        MainViewAreaHolder.vsipSetShipRenderChunks(viewArea, mainShips);
        assertSame(mainShips, MainViewAreaHolder.vsipGetShipRenderChunks(viewArea));
        assertSame(dispatcher, MainViewAreaHolder.vsipGetChunkBuilder(viewArea));
        assertSame(ClientWorldLoader.worldRendererMap.get(NETHER), MainViewAreaHolder.vsipGetWorldRenderer(NETHER));
        assertSame(netherArea, MainViewAreaHolder.vsipGetDimensionViewArea(NETHER));
        // An unknown dimension key yields null.
        assertNull(MainViewAreaHolder.vsipGetDimensionViewArea(new net.minecraft.resources.ResourceKey<>("test", "none")));

        assertSame(mainShips, MainViewAreaHolder.vsipFindShipRenderChunks(level));
        Long2ObjectMap<RenderChunk[]> netherShips = shipRenderChunks(3);
        MainViewAreaHolder.vsipSetShipRenderChunks(netherArea, netherShips);
        // Once the nether area also holds ship render chunks, the lookup for the overworld level
        // returns the nether map rather than mainShips.
        assertSame(netherShips, MainViewAreaHolder.vsipFindShipRenderChunks(level));

        // The mixin accessor interface reads the view area's level and grid height.
        assertSame(netherLevel, ((MixinViewAreaVanillaAcessor) netherArea).getLevel());
        assertEquals(24, ((MixinViewAreaVanillaAcessor) netherArea).getChunkGridSizeY());
    }
}
