package unnamed;

import java.util.Comparator;

import kotlin.text.StringsKt;

/** Comparators used by {@link XtreamApi}; {@code selector} picks which one runs. */
public final class ComparatorLambda implements Comparator<String> {
    public final int selector;

    public ComparatorLambda(int i) {
        this.selector = i;
    }

    @Override
    public final int compare(String a, String b) {
        switch (this.selector) {
            case 18: {
                // Episode keys: numbers in numeric order ("2" before "10") and before any other
                // key; other keys in string order.
                Integer na = StringsKt.toIntOrNull(a);
                Integer nb = StringsKt.toIntOrNull(b);
                if (na != null && nb != null) return Integer.compare(na, nb);
                if (na != null) return -1;
                if (nb != null) return 1;
                return a.compareTo(b);
            }
            default:
                throw new IllegalStateException("selector " + this.selector);
        }
    }
}
