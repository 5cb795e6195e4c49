// Example of the stand-in host: builds a small game, loads vsip as Forge would, then plays a short session.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.primitives.AABBi;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.ships.properties.ChunkClaim;
import org.valkyrienskies.core.impl.game.ships.ShipDataCommon;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import qouteall.imm_ptl.core.chunk_loading.NewChunkTrackingGraph;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

public class Example {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Level.f_46428_, Level.f_46429_);
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_);
        Minecraft mc = new Minecraft(new LevelRenderer(new ViewArea(new ChunkRenderDispatcher(), clientLevel)));
        mc.f_91073_ = clientLevel;
        mc.f_91074_ = new Player(clientLevel);

        ModList.of("forge", "minecraft", "immersive_portals", "valkyrienskies");
        Class<?> modClass = Class.forName("dortenia.mcaurora.xyz.VSIP");
        System.out.println("Constructing mod " + modClass.getAnnotation(Mod.class).value());
        modClass.getConstructor().newInstance();

        String overworldId = VSGameUtilsKt.getDimensionId(overworld);
        ChunkClaim claim = new ChunkClaim(1000, 1000, 1001, 1000);
        ShipDataCommon ship = new ShipDataCommon(1, overworldId, claim, new AABBi(16000, 60, 16000, 16031, 70, 16015),
            new Vector3d(0, 80, 0));
        server.shipObjectWorld.getAllShips().add(ship);

        Portal portal = new Portal(overworld);
        portal.axisW = new Vec3(1, 0, 0);
        portal.axisH = new Vec3(0, 1, 0);
        portal.width = 2;
        portal.height = 3;
        portal.setRotation(new DQuaternion(0, 0, 0, 1));
        portal.setOriginPos(new Vec3(4, 80, 2));
        portal.dimensionTo = Level.f_46429_;
        portal.setDestination(new Vec3(0, 70, 0));
        overworld.m_7967_(portal);

        ServerPlayer player = new ServerPlayer(overworld);
        player.m_146884_(new Vec3(10, 80, 10));
        server.players.add(player);

        System.out.println("Portal origin before: " + portal.getOriginPos());
        for (int tick = 0; tick <= 20; tick++) {
            ship.setPose(new Vector3d(tick * 0.5, 80, 0), new Quaterniond().rotateY(Math.toRadians(tick * 4.5)));
            server.tickServer();
        }
        System.out.println("Portal origin after 20 ticks (ship moved 10 blocks, turned 90 degrees): " + portal.getOriginPos());
        for (int x = claim.getXStart(); x <= claim.getXEnd(); x++) {
            var records = NewChunkTrackingGraph.getChunkRecords(Level.f_46428_, x, claim.getZStart());
            System.out.println("Player watches ship chunk [" + x + ", " + claim.getZStart() + "]: "
                + (records != null && records.containsKey(player)));
        }

        mc.shipObjectWorld.addShip(ship);
        mc.shipObjectWorld.addShip(new ShipDataCommon(2, VSGameUtilsKt.getDimensionId(server.m_129880_(Level.f_46429_)),
            new ChunkClaim(2000, 2000, 2000, 2000), new AABBi(32000, 60, 32000, 32015, 70, 32015), new Vector3d(0, 70, 0)));
        mc.shipObjectWorld.removeShip(1);
        mc.shipObjectWorld.removeShip(2);
        List<String> left = new ArrayList<>();
        for (ClientShip s : mc.shipObjectWorld.getAllShips()) left.add(s.getId() + " in " + s.getChunkClaimDimension());
        System.out.println("Ships left on the client: " + left);
    }
}
