// Stand-in for Embeddium's world renderer; it draws nothing here.
package me.jellysquid.mods.sodium.client.render;

public class SodiumWorldRenderer {
    public void drawChunkLayer() {
    }
}
