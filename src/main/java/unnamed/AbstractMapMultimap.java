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

/** The key-to-collection view of a multimap's map; b0 and e0 are its navigable and sorted kinds. */
class Z extends AbstractMap {
    final AbstractMapMultimap owner;
    final Map map;

    Z(AbstractMapMultimap owner, Map map) {
        this.owner = owner;
        this.map = map;
    }

    @Override
    public Set entrySet() {
        return map.entrySet();
    }
}

class b0 extends Z {
    b0(AbstractMapMultimap owner, Map map) {
        super(owner, map);
    }
}

class e0 extends Z {
    e0(AbstractMapMultimap owner, Map map) {
        super(owner, map);
    }
}

/** The key view of a multimap's map; c0 and f0 are its navigable and sorted kinds. */
class a0 extends AbstractSet {
    final AbstractMapMultimap owner;
    final Map map;

    a0(AbstractMapMultimap owner, Map map) {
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

class c0 extends a0 {
    c0(AbstractMapMultimap owner, Map map) {
        super(owner, map);
    }
}

class f0 extends a0 {
    f0(AbstractMapMultimap owner, Map map) {
        super(owner, map);
    }
}
