// Stand-in for Immersive Portals' PortalExtension: per-portal extra data, here its reverse portal.
package qouteall.imm_ptl.core.portal;

import java.util.Map;
import java.util.WeakHashMap;

public class PortalExtension {
    private static final Map<Portal, PortalExtension> EXTENSIONS = new WeakHashMap<>();

    public Portal reversePortal;

    public static PortalExtension get(Portal portal) {
        return EXTENSIONS.computeIfAbsent(portal, p -> new PortalExtension());
    }
}
