// Stand-in for Minecraft's LevelRenderer: holds its ViewArea.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private final ViewArea f_109469_;

    public LevelRenderer(ViewArea viewArea) {
        f_109469_ = viewArea;
    }
}
