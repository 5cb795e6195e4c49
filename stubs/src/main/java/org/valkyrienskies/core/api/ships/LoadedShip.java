// Stand-in for Valkyrien Skies' LoadedShip.
package org.valkyrienskies.core.api.ships;

public interface LoadedShip extends Ship {
}
