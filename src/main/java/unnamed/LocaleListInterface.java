package unnamed;

import java.util.Locale;

/**
 * Stands in for androidx.core's package-private LocaleListInterface: the language tags and the
 * wrapped platform list.
 */
public interface LocaleListInterface {
    String toLanguageTags();

    Object getLocaleList();

    Locale get(int i);

    boolean isEmpty();

    int size();
}
