// Stand-in for Minecraft's ResourceKey: a namespaced key, here of a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(String namespace, String path) {
    @Override
    public String toString() {
        return "ResourceKey[" + namespace + ":" + path + "]";
    }
}
