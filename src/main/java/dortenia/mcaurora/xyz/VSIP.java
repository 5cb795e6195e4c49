/*
 * Forge mod entry point. The constructor logs a loading line to both the SLF4J logger and VsipLog,
 * then asks ModList whether Immersive Portals and Valkyrien Skies are loaded and reports each by
 * display name and mod id. A missing dependency is only logged, and construction still completes.
 */
package dortenia.mcaurora.xyz;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * vsip bridge: Valkyrien Skies × Immersive Portals.
 */
@Mod(VSIP.MOD_ID)
public class VSIP {

    public static final String MOD_ID = "vsip";
    public static final String IP_MODID = "immersive_portals";
    public static final String VS_MODID = "valkyrienskies";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public VSIP() {
        LOGGER.info("VSxIP loading - Valkyrien Skies x Immersive Portals bridge");
        VsipLog.log("[VSIP] loading - Valkyrien Skies x Immersive Portals bridge");
        verifyDependencies();
    }

    private void verifyDependencies() {
        ModList list = ModList.get();
        // When ModList is not available, the check is skipped with a warning, and nothing in this
        // class runs it again.
        if (list == null) {
            LOGGER.warn("ModList not yet available during VSxIP construction; dependency check deferred.");
            return;
        }
        checkDep(list, IP_MODID, "Immersive Portals");
        checkDep(list, VS_MODID, "Valkyrien Skies");
    }

    /**
     * A missing mod is logged at error level to both the logger and VsipLog, but no exception is
     * thrown.
     */
    private void checkDep(ModList list, String modId, String displayName) {
        if (list.isLoaded(modId)) {
            LOGGER.info("Detected {} ({}).", displayName, modId);
            VsipLog.log("[VSIP] Detected " + displayName + " (" + modId + ").");
        } else {
            LOGGER.error("{} ({}) NOT FOUND! VSxIP requires it to function correctly.", displayName, modId);
            VsipLog.log("[VSIP] " + displayName + " (" + modId + ") NOT FOUND! VSxIP requires it to function correctly.");
        }
    }
}
