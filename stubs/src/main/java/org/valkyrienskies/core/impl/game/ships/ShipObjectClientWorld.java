// Stand-in for Valkyrien Skies' client ship world: ships added, found and removed by id.
package org.valkyrienskies.core.impl.game.ships;

import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.ships.QueryableShipData;
import org.valkyrienskies.core.apigame.world.ClientShipWorldCore;

public class ShipObjectClientWorld implements ClientShipWorldCore {
    private final QueryableShipData<ClientShip> ships = new QueryableShipData<>();

    @Override
    public QueryableShipData<ClientShip> getAllShips() {
        return ships;
    }

    public void addShip(ShipDataCommon shipData) {
        ships.add(shipData);
    }

    public void removeShip(long shipId) {
        ships.remove(shipId);
    }
}
