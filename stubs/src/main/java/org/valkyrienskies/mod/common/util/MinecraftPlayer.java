// Stand-in for Valkyrien Skies' MinecraftPlayer: its wrapper of a game player.
package org.valkyrienskies.mod.common.util;

import java.lang.ref.WeakReference;

import net.minecraft.world.entity.player.Player;

public class MinecraftPlayer {
    private final WeakReference<Player> playerEntityReference;

    public MinecraftPlayer(Player player) {
        playerEntityReference = new WeakReference<>(player);
    }

    public WeakReference<Player> getPlayerEntityReference() {
        return playerEntityReference;
    }
}
