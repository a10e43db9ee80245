package unnamed;

import java.util.AbstractList;

/**
 * Stands in for guava's ImmutableList, whose constructor and array internals are package-private:
 * c() is the shared array, e() and d() the start and end of this list in it, f() whether it is a
 * view of part of that array.
 */
public abstract class Cn extends AbstractList {
    public abstract Object[] c();

    public abstract int d();

    public abstract int e();

    public abstract boolean f();

    @Override
    public Cn subList(int fromIndex, int toIndex) {
        return new SubList(this, fromIndex, toIndex - fromIndex);
    }
}
