package unnamed;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Comparators used by {@link LocalLibrary}; {@code selector} picks which one. All order by the
 * "updated" time, newest first, the same order the library writes its lists in.
 */
public final class ComparatorFactory implements Comparator<Object> {
    public final int selector;

    public ComparatorFactory(int i) {
        this.selector = i;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.selector) {
            case 4:
                // Progress entries.
                return Long.compare(((ProgressEntry) b).updated, ((ProgressEntry) a).updated);
            default:
                // 5: favourites, 7: history, both as stored JSON objects.
                return Long.compare(((JSONObject) b).optLong("updated"), ((JSONObject) a).optLong("updated"));
        }
    }
}
