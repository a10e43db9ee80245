/*
 * A multimap over a backing map whose per-key value collections come from the Supplier in factory.
 * The asMap and key set views match the backing map, trying NavigableMap before SortedMap because
 * every NavigableMap is also a SortedMap. factory is transient and set outside the constructor, so
 * it must be assigned before any collection is created.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;

import com.google.common.base.Supplier;

public final class SupplierMultimap extends AbstractMapMultimap {
    public transient Supplier factory;

    public SupplierMultimap(Map map) {
        super(map);
    }

    @Override
    public final Map createMap() {
        final Map map = this.map;
        if (map instanceof NavigableMap) {
            return new NavigableAsMap(this, (NavigableMap) map);
        }
        if (map instanceof SortedMap) {
            return new SortedAsMap(this, (SortedMap) map);
        }
        return new AsMap(this, map);
    }

    @Override
    public final Collection createCollection() {
        // The supplier must return a List, or the cast throws ClassCastException.
        return (List) this.factory.get();
    }

    @Override
    public final Set createKeySet() {
        final Map map = this.map;
        if (map instanceof NavigableMap) {
            return new NavigableKeySet(this, (NavigableMap) map);
        }
        if (map instanceof SortedMap) {
            return new SortedKeySet(this, (SortedMap) map);
        }
        return new KeySet(this, map);
    }
}
