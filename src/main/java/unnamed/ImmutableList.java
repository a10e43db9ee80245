package unnamed;

import java.util.AbstractList;

/**
 * Stands in for guava's ImmutableList, whose constructor and array internals are package-private:
 * the shared array, the start and end of this list in it, and whether it is a view of part of that
 * array.
 */
public abstract class ImmutableList extends AbstractList {
    public abstract Object[] internalArray();

    public abstract int internalArrayEnd();

    public abstract int internalArrayStart();

    public abstract boolean isPartialView();

    @Override
    public ImmutableList subList(int fromIndex, int toIndex) {
        return new SubList(this, fromIndex, toIndex - fromIndex);
    }
}
