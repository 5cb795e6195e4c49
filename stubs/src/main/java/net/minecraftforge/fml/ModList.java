// Stand-in for Forge's ModList: the ids of the loaded mods, filled by the host.
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    private static ModList INSTANCE;
    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    public static ModList of(String... modIds) {
        INSTANCE = new ModList(Set.of(modIds));
        return INSTANCE;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
