/*
 * Checks server-side portal rules on a test server with an overworld, a nether and one ship whose
 * yard maps to (0,80,0). Portals near a ship follow its pose on each tickServer, fall back to
 * their base pose when the moved origin would leave the world border, and are flagged unbreakable
 * on every tick. Paired portals, ticked through m_8119_, copy destinations and size between each
 * other or from a set reversePortal. Breaking a portal also clears the portal blocks of its
 * reverse portal, whether in the world or in a ship's yard. Fixtures.portal gives each portal a 2
 * by 3 frame with axisW along x and axisH along y.
 */
package dortenia.mcaurora.xyz;

import static dortenia.mcaurora.xyz.Fixtures.NETHER;
import static dortenia.mcaurora.xyz.Fixtures.OVERWORLD;
import static dortenia.mcaurora.xyz.Fixtures.portal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.impl.game.ships.ShipDataCommon;

import qouteall.imm_ptl.core.platform_specific.IPRegistry;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalExtension;
import qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import qouteall.q_misc_util.my_util.DQuaternion;

class ServerPortalTest {
    /**
     * The portal block state placed by reverseWithBlocks and checked after a break.
     */
    private static final Block PORTAL_BLOCK = IPRegistry.NETHER_PORTAL_BLOCK.get();

    private MinecraftServer server;
    private ServerLevel overworld;
    private ServerLevel nether;
    private ShipDataCommon ship;

    @BeforeEach
    void setUp() {
        server = new MinecraftServer(OVERWORLD, NETHER);
        overworld = server.m_129880_(OVERWORLD);
        nether = server.m_129880_(NETHER);
        ship = Fixtures.ship(1, OVERWORLD, 1000, 1000, new Vector3d(0, 80, 0));
        server.shipObjectWorld.getAllShips().add(ship);
    }

    /**
     * Passes when m_82554_ of the two vectors is within 1e-6 of zero; the message is built only on
     * failure.
     */
    private static void assertVec(double x, double y, double z, Vec3 actual) {
        assertEquals(0, actual.m_82554_(new Vec3(x, y, z)), 1e-6, () -> "got " + actual);
    }

    /**
     * Unit quaternions q and -q are the same rotation, so an |dot| of 1 within 1e-9 means equal
     * rotations.
     */
    private static void assertQuat(Quaterniond expected, DQuaternion actual) {
        assertEquals(1, Math.abs(expected.dot(new Quaterniond(actual.x, actual.y, actual.z, actual.w))), 1e-9, actual::toString);
    }

    // J3: a portal on a ship follows the ship

    @Test
    void portalOnShipFollowsTheShipsMoveAndTurn() {
        // (4,80,2) lies near the ship's world position, so the portal belongs to the ship, with
        // the identity rotation as its base.
        Portal portal = portal(new Portal(overworld), new Vec3(4, 80, 2));
        portal.setRotation(new DQuaternion(0, 0, 0, 1));
        // The world-to-ship matrix before any move, needed to map the base origin into the yard
        // for the expected value.
        Matrix4dc baseWorldToShip = ship.getWorldToShip();
        server.tickServer();
        // With the ship still at its base pose, the first tick changes nothing.
        assertVec(4, 80, 2, portal.getOriginPos());
        assertVec(0, 0, 1, portal.getNormal());
        assertVec(0, 0, -1, portal.getContentDirection());

        Quaterniond turn = new Quaterniond().rotateY(Math.PI / 2);
        ship.setPose(new Vector3d(10, 80, -3), turn);
        server.tickServer();

        // Expected origin: the base point taken into ship space with the old matrix and back out
        // with the new pose.
        Vector3d expected = ship.getShipToWorld().transformPosition(baseWorldToShip.transformPosition(new Vector3d(4, 80, 2)));
        assertVec(expected.x, expected.y, expected.z, portal.getOriginPos());
        // A quarter turn about Y takes axisW (1,0,0) to (0,0,-1) and the normal (0,0,1) to
        // (1,0,0), and the stored rotation is the turn's inverse.
        assertVec(0, 0, -1, portal.axisW);
        assertVec(0, 1, 0, portal.axisH);
        assertQuat(new Quaterniond(turn).invert(), portal.getRotation());
        assertVec(1, 0, 0, portal.getNormal());
        Vector3d content = new Quaterniond(turn).invert().transform(new Vector3d(-1, 0, 0));
        assertVec(content.x, content.y, content.z, portal.getContentDirection());

        // The ship has not moved since the applied pose: nothing is set again.
        portal.setOriginPos(new Vec3(expected.x + 1, expected.y, expected.z));
        server.tickServer();
        assertVec(expected.x + 1, expected.y, expected.z, portal.getOriginPos());
    }

    @Test
    void originOutsideTheWorldBorderRestoresTheBasePose() {
        Portal portal = portal(new Portal(overworld), new Vec3(4, 80, 2));
        overworld.m_6857_().m_61917_(40);
        server.tickServer();
        // A plain shift of 2 in x moves the origin from (4,80,2) to (6,80,2).
        ship.setPose(new Vector3d(2, 80, 0), new Quaterniond());
        server.tickServer();
        assertVec(6, 80, 2, portal.getOriginPos());

        // A shift of 17 plus a 0.3 rad turn puts the origin near x 21.4 (4cos0.3 + 2sin0.3 + 17),
        // beyond the border set above, so the base pose returns and axisW is (1,0,0) again.
        ship.setPose(new Vector3d(17, 80, 0), new Quaterniond().rotateY(0.3));
        server.tickServer();
        assertVec(4, 80, 2, portal.getOriginPos());
        assertVec(1, 0, 0, portal.axisW);
    }

    @Test
    void portalOnNoShipKeepsItsPose() {
        // (500,80,500) is far from any ship, so the origin, the axes and the rotation object stay
        // as given.
        Portal portal = portal(new Portal(overworld), new Vec3(500, 80, 500));
        DQuaternion rotation = new DQuaternion(0, 0.6, 0, 0.8);
        portal.setRotation(rotation);
        server.tickServer();
        assertVec(500, 80, 500, portal.getOriginPos());
        assertVec(1, 0, 0, portal.axisW);
        assertSame(rotation, portal.getRotation());
    }

    // J4: paired portals stay in sync

    /** Portal A: overworld to the nether. */
    private Portal portalToNether() {
        // A's destination (100,70,100) is one block from B's origin.
        Portal a = portal(new Portal(overworld), new Vec3(0, 70, 0));
        a.dimensionTo = NETHER;
        a.destination = new Vec3(100, 70, 100);
        return a;
    }

    /** Portal B: in the nether near A's destination, leading back. */
    private Portal netherPortalBack() {
        Portal b = portal(new Portal(nether), new Vec3(101, 70, 100));
        b.dimensionTo = OVERWORLD;
        return b;
    }

    @Test
    void pairedPortalsPointAtEachOtherAndShareTheirSize() {
        Portal a = portalToNether();
        Portal b = netherPortalBack();
        // B starts with a wrong destination and size, so the tick must overwrite them.
        b.destination = new Vec3(5, 5, 5);
        b.width = 4;
        b.height = 5;

        // Ticking only A updates both portals: A points at B's origin, B points at A's origin, and
        // B takes A's 2 by 3 size.
        a.m_8119_();

        assertVec(101, 70, 100, a.destination);
        assertVec(0, 70, 0, b.destination);
        assertEquals(a.width, b.width);
        assertEquals(a.height, b.height);
    }

    @Test
    void removedPeerGivesWayToANewOneAndIsNotWritten() {
        Portal a = portalToNether();
        Portal b = netherPortalBack();
        a.m_8119_();
        // B is removed and given a marker destination to show it is no longer written.
        b.m_142687_(Entity.RemovalReason.KILLED);
        b.destination = new Vec3(7, 7, 7);
        // E also lies one block from A's destination and is still in the world, so A should pair
        // with it.
        Portal e = portal(new Portal(nether), new Vec3(99, 70, 100));
        e.dimensionTo = OVERWORLD;

        a.m_8119_();
        assertVec(99, 70, 100, a.destination);
        assertVec(0, 70, 0, e.destination);
        assertVec(7, 7, 7, b.destination);

        // Once E is removed too, A's next tick leaves E's marker destination alone.
        e.m_142687_(Entity.RemovalReason.KILLED);
        e.destination = new Vec3(8, 8, 8);
        a.m_8119_();
        assertVec(8, 8, 8, e.destination);
    }

    @Test
    void reversePortalIsFollowedAndNotWrittenBack() {
        Portal a = portalToNether();
        Portal reverse = portal(new Portal(nether), new Vec3(300, 70, 300));
        reverse.destination = new Vec3(9, 9, 9);
        // Setting reversePortal directly links A to a portal far from A's destination.
        PortalExtension.get(a).reversePortal = reverse;

        a.m_8119_();

        // A follows the reverse portal's origin but does not write its own origin back.
        assertVec(300, 70, 300, a.destination);
        assertVec(9, 9, 9, reverse.destination);
    }

    @Test
    void portalMirrorsTheOrientationOfAPeerOnAShip() {
        // Ship 2 in the nether maps its yard to (101,70,100), B's origin, so B is on a ship.
        server.shipObjectWorld.getAllShips().add(Fixtures.ship(2, NETHER, 2000, 2000, new Vector3d(101, 70, 100)));
        Portal a = portalToNether();
        Portal b = netherPortalBack();
        Quaterniond yaw = new Quaterniond().rotateY(Math.PI / 2);
        b.setRotation(new DQuaternion(yaw.x, yaw.y, yaw.z, yaw.w));

        a.m_8119_();

        // A takes the conjugate of B's quarter yaw, which turns axisW from (1,0,0) to (0,0,1) and
        // leaves axisH pointing up.
        assertQuat(new Quaterniond(yaw).conjugate(), a.getRotation());
        assertVec(0, 0, 1, a.axisW);
        assertVec(0, 1, 0, a.axisH);
    }

    // J5: portals on a ship are unbreakable

    private BreakablePortalEntity breakable(ServerLevel level, Vec3 origin) {
        // The shape holds one block, built from the origin coordinates by m_274561_.
        BreakablePortalEntity portal = portal(new BreakablePortalEntity(level), origin);
        portal.blockPortalShape = new BlockPortalShape(List.of(BlockPos.m_274561_(origin.m_7096_(), origin.m_7098_(), origin.m_7094_())));
        return portal;
    }

    @Test
    void portalOnShipStaysWhileAnOrdinaryPortalBreaks() {
        BreakablePortalEntity onShip = breakable(overworld, new Vec3(2, 80, 0));
        BreakablePortalEntity ordinary = breakable(overworld, new Vec3(300, 80, 300));
        // After one tick, the portal near the ship is flagged unbreakable and the one at
        // (300,80,300) reports m_213877_ true.
        server.tickServer();
        assertTrue(onShip.unbreakable);
        assertTrue(ordinary.m_213877_());

        // Clearing the flag shows it is set again on every tick, and the portal stays.
        onShip.unbreakable = false;
        server.tickServer();
        assertTrue(onShip.unbreakable);
        assertFalse(onShip.m_213877_());
    }

    @Test
    void portalInAClientLevelIsLeftAlone() {
        BreakablePortalEntity portal = portal(new BreakablePortalEntity(new ClientLevel(OVERWORLD)), new Vec3(2, 80, 0));
        portal.blockPortalShape = new BlockPortalShape(List.of(new BlockPos(2, 80, 0)));
        // Ticking a portal in a ClientLevel neither flags it nor removes it.
        portal.m_8119_();
        assertFalse(portal.unbreakable);
        assertFalse(portal.m_213877_());
    }

    // J6: breaking a portal breaks its reverse portal too

    private static final List<BlockPos> AREA = List.of(new BlockPos(50, 70, 50), new BlockPos(50, 71, 50), new BlockPos(50, 72, 50));
    /** The area's blocks in the yard of a ship whose yard centre is at (50, 70, 50). */
    private static final List<BlockPos> IN_YARD = List.of(new BlockPos(32016, 65, 32008), new BlockPos(32016, 66, 32008), new BlockPos(32016, 67, 32008));

    /**
     * Puts portal blocks at all three standing positions, then replaces the third with a plain
     * Block, so only the first two are portal blocks; the shape is always AREA, the world
     * positions.
     */
    private BreakablePortalEntity reverseWithBlocks(List<BlockPos> standing) {
        BreakablePortalEntity reverse = portal(new BreakablePortalEntity(nether), new Vec3(50, 70, 50));
        standing.forEach(p -> nether.m_46597_(p, PORTAL_BLOCK.m_49966_()));
        nether.m_46597_(standing.get(2), new Block().m_49966_());
        reverse.blockPortalShape = new BlockPortalShape(AREA);
        return reverse;
    }

    /**
     * The empty shape gives the breaking portal no blocks of its own, so reversePortalId is the
     * only link.
     */
    private BreakablePortalEntity breakingPortal(UUID reverseId) {
        BreakablePortalEntity portal = portal(new BreakablePortalEntity(overworld), new Vec3(0, 70, 0));
        portal.dimensionTo = NETHER;
        portal.reversePortalId = reverseId;
        portal.blockPortalShape = new BlockPortalShape(List.of());
        return portal;
    }

    @Test
    void breakingAPortalBreaksItsReversePortal() {
        // Pass false keeps the blocks at AREA. Pass true adds a nether ship whose yard maps to
        // (50,70,50) and uses IN_YARD, whose first block (32016,65,32008) is the centre of ship
        // 2's yard box (x 32000 to 32031, y 60 to 70, z 32000 to 32015) rounded up. Each pass
        // calls setUp first for fresh state.
        for (boolean reverseOnShip : new boolean[] {false, true}) {
            setUp();
            if (reverseOnShip) server.shipObjectWorld.getAllShips().add(Fixtures.ship(2, NETHER, 2000, 2000, new Vector3d(50, 70, 50)));
            List<BlockPos> standing = reverseOnShip ? IN_YARD : AREA;
            BreakablePortalEntity reverse = reverseWithBlocks(standing);
            breakingPortal(reverse.m_20148_()).markShouldBreak();
            for (BlockPos p : standing.subList(0, 2)) {
                // Both portal blocks must become Blocks.f_50016_, while the plain block at index 2
                // stays and the reverse portal is removed.
                assertSame(Blocks.f_50016_, nether.m_8055_(p).m_60734_());
            }
            assertFalse(nether.m_8055_(standing.get(2)).m_60734_() == Blocks.f_50016_);
            assertTrue(reverse.m_213877_());
        }
    }

    @Test
    void unlinkedOrAlreadyRemovedReversePortalIsLeftAlone() {
        BreakablePortalEntity reverse = reverseWithBlocks(AREA);
        // Util.f_137441_ and a random UUID match no portal, so neither break touches reverse.
        for (UUID id : new UUID[] {Util.f_137441_, UUID.randomUUID()}) {
            BreakablePortalEntity portal = breakingPortal(id);
            portal.markShouldBreak();
            assertTrue(portal.m_213877_());
            assertFalse(reverse.m_213877_());
        }
        reverse.m_142687_(Entity.RemovalReason.KILLED);
        breakingPortal(reverse.m_20148_()).markShouldBreak();
        // A reverse portal that is already removed is not broken again, so its portal block at
        // (50,70,50) remains.
        assertSame(PORTAL_BLOCK, nether.m_8055_(new BlockPos(50, 70, 50)).m_60734_());
    }
}
