/*
 * Wraps a backing ListIterator so that next and previous pass each element through
 * list.mutex.apply before returning it, while the positions and hasNext/hasPrevious come straight
 * from backing; remove goes to backing, and set and add throw.
 */
package unnamed;

import java.util.ListIterator;

/**
 * Stands in for guava's package-private TransformingListIterator: each element read from backing
 * goes through the list's function; elements cannot be set or added through it.
 */
final class MappingListIterator implements ListIterator {
    final SyncSequentialList list;
    final ListIterator backing;

    MappingListIterator(SyncSequentialList list, ListIterator backing, int kind) {
        this.list = list;
        this.backing = backing;
    }

    @Override
    public boolean hasNext() {
        return backing.hasNext();
    }

    @Override
    public Object next() {
        // The mapping runs on every read and nothing is cached, so reading one position twice
        // applies it twice.
        return list.mutex.apply(backing.next());
    }

    @Override
    public boolean hasPrevious() {
        return backing.hasPrevious();
    }

    @Override
    public Object previous() {
        return list.mutex.apply(backing.previous());
    }

    @Override
    public int nextIndex() {
        return backing.nextIndex();
    }

    @Override
    public int previousIndex() {
        return backing.previousIndex();
    }

    @Override
    public void remove() {
        // Removes from backing, so the mapped view loses that element too.
        backing.remove();
    }

    @Override
    public void set(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(Object o) {
        throw new UnsupportedOperationException();
    }
}
