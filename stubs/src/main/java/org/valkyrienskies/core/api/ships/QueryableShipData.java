// Stand-in for Valkyrien Skies' QueryableShipData: ships by id, in the order they were added.
package org.valkyrienskies.core.api.ships;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryableShipData<S extends Ship> implements Iterable<S> {
    private final Map<Long, S> byId = new LinkedHashMap<>();

    public S getById(long id) {
        return byId.get(id);
    }

    public void add(S ship) {
        byId.put(ship.getId(), ship);
    }

    public void remove(long id) {
        byId.remove(id);
    }

    @Override
    public Iterator<S> iterator() {
        return byId.values().iterator();
    }
}
