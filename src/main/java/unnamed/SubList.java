/*
 * Immutable view over an index range of another ImmutableList, sharing its internal array instead
 * of copying. Positions are shifted by offset into backing. Array bounds add offset to backing's
 * own start, so a view over a view still addresses the right slots. A sub-range is taken from the
 * backing list rather than from this view.
 */
package unnamed;

import java.util.Iterator;
import java.util.ListIterator;

import com.google.common.base.Preconditions;

/** View of a range of a backing list. */
public final class SubList extends ImmutableList {
    public final ImmutableList backing;
    public final transient int offset;
    public final transient int length;

    public SubList(ImmutableList backing, int offset, int length) {
        this.backing = backing;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object[] internalArray() {
        return this.backing.internalArray();
    }

    @Override
    public final int internalArrayEnd() {
        // End index in the shared array; e.g. backing start 2, offset 3, length 4 gives 9.
        return this.backing.internalArrayStart() + this.offset + this.length;
    }

    @Override
    public final int internalArrayStart() {
        return this.backing.internalArrayStart() + this.offset;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final Object get(int i) {
        // The index must lie in 0 to length-1 and is checked before shifting; e.g. offset 3 and
        // index 1 read backing index 4.
        Preconditions.checkElementIndex(i, this.length);
        return this.backing.get(i + this.offset);
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        // Bounds are checked against this view's length, then both are shifted by offset; e.g.
        // offset 3 and range 1 to 2 become 4 to 5 in backing.
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.length);
        int start = this.offset;
        return this.backing.subList(fromIndex + start, toIndex + start);
    }
}
