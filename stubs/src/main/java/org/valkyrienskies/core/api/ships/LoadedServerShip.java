// Stand-in for Valkyrien Skies' LoadedServerShip.
package org.valkyrienskies.core.api.ships;

public interface LoadedServerShip extends LoadedShip, ServerShip {
}
