package unnamed;

import java.util.Iterator;
import java.util.ListIterator;

import com.google.common.base.Preconditions;

/** View of a range of a backing list. */
public final class SubList extends Cn {
    public final Cn backing;
    public final transient int offset;
    public final transient int length;

    public SubList(Cn cn, int offset, int length) {
        this.backing = cn;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object[] c() {
        return this.backing.c();
    }

    @Override
    public final int d() {
        // End index in the shared array; e.g. backing e() 2, offset 3, length 4 gives 9.
        return this.backing.e() + this.offset + this.length;
    }

    @Override
    public final int e() {
        return this.backing.e() + this.offset;
    }

    @Override
    public final boolean f() {
        return true;
    }

    @Override
    public final Object get(int i) {
        // Bounds are checked against this view's length, not the backing list's size.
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
    public final Cn subList(int fromIndex, int toIndex) {
        // Ranges are shifted onto the backing list, so a sublist of a sublist never wraps another
        // view.
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.length);
        Cn cn = this.backing;
        int start = this.offset;
        return cn.subList(fromIndex + start, toIndex + start);
    }
}
