// Stand-in for Valkyrien Skies' ClientShipWorldCore.
package org.valkyrienskies.core.apigame.world;

import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.ships.QueryableShipData;

public interface ClientShipWorldCore {
    QueryableShipData<ClientShip> getAllShips();
}
