// Stand-in for Valkyrien Skies' ServerShip.
package org.valkyrienskies.core.api.ships;

public interface ServerShip extends Ship {
}
