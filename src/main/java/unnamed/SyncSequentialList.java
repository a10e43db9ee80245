/*
 * A sequential list over delegate. Its iterators wrap the delegate's own iterator in a
 * MappingListIterator with the mutex function, while size and removeRange go straight to the
 * delegate, so every change lands in the backing list.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import com.google.common.base.Function;

public final class SyncSequentialList<E> extends AbstractSequentialList<E> implements Serializable {
    public final List<E> delegate;
    public final Function mutex;

    public SyncSequentialList(List<E> list, Function mutex) {
        Objects.requireNonNull(list);
        this.delegate = list;
        this.mutex = mutex;
    }

    @Override
    public final ListIterator<E> listIterator(int i) {
        return new MappingListIterator(this, this.delegate.listIterator(i), 1);
    }

    @Override
    public final void removeRange(int fromIndex, int toIndex) {
        // Clearing the sublist removes the range from delegate in one call instead of element by
        // element through an iterator.
        this.delegate.subList(fromIndex, toIndex).clear();
    }

    @Override
    public final int size() {
        return this.delegate.size();
    }
}
