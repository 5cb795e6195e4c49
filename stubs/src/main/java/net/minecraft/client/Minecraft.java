// Stand-in for the Minecraft client: the one instance, with its player, level, renderer and ship world.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.player.Player;

import org.valkyrienskies.core.impl.game.ships.ShipObjectClientWorld;

public class Minecraft {
    private static Minecraft instance;

    public Player f_91074_;
    public ClientLevel f_91073_;
    private final LevelRenderer f_91060_;
    public final ShipObjectClientWorld shipObjectWorld = new ShipObjectClientWorld();

    public Minecraft(LevelRenderer levelRenderer) {
        f_91060_ = levelRenderer;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }
}
