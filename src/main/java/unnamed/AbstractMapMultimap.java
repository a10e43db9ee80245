package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for guava's AbstractMapBasedMultimap, whose backing map and views are package-private:
 * map holds each key's collection; the views below show it.
 */
public abstract class AbstractMapMultimap {
    public final Map map;

    public AbstractMapMultimap(Map map) {
        this.map = map;
    }

    public abstract Map createMap();

    public abstract Collection createCollection();

    public abstract Set createKeySet();
}

/**
 * The key-to-collection view of a multimap's map; NavigableAsMap and SortedAsMap are its navigable
 * and sorted kinds.
 */
class AsMap extends AbstractMap {
    final AbstractMapMultimap owner;
    final Map map;

    AsMap(AbstractMapMultimap owner, Map map) {
        this.owner = owner;
        this.map = map;
    }

    @Override
    public Set entrySet() {
        return map.entrySet();
    }
}

class NavigableAsMap extends AsMap {
    NavigableAsMap(AbstractMapMultimap owner, Map map) {
        super(owner, map);
    }
}

class SortedAsMap extends AsMap {
    SortedAsMap(AbstractMapMultimap owner, Map map) {
        super(owner, map);
    }
}

/**
 * The key view of a multimap's map; NavigableKeySet and SortedKeySet are its navigable and sorted
 * kinds.
 */
class KeySet extends AbstractSet {
    final AbstractMapMultimap owner;
    final Map map;

    KeySet(AbstractMapMultimap owner, Map map) {
        this.owner = owner;
        this.map = map;
    }

    @Override
    public Iterator iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}

class NavigableKeySet extends KeySet {
    NavigableKeySet(AbstractMapMultimap owner, Map map) {
        super(owner, map);
    }
}

class SortedKeySet extends KeySet {
    SortedKeySet(AbstractMapMultimap owner, Map map) {
        super(owner, map);
    }
}
