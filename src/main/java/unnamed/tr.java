package unnamed;

import java.util.Locale;

/**
 * Stands in for androidx.core's package-private LocaleListInterface: a() gives the language tags,
 * b() the wrapped platform list.
 */
public interface tr {
    String a();

    Object b();

    Locale get(int i);

    boolean isEmpty();

    int size();
}
