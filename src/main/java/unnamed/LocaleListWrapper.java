/*
 * Wraps an android.os.LocaleList behind LocaleListInterface and forwards each call to it.
 * getLocaleList hands out the wrapped list, so equals can compare two wrappers through the
 * interface.
 */
package unnamed;

import android.os.LocaleList;

import java.util.Locale;
import java.util.Objects;

public final class LocaleListWrapper implements LocaleListInterface {
    public final LocaleList locales;

    public LocaleListWrapper(Object obj) {
        // obj must be a LocaleList, or the cast throws ClassCastException.
        this.locales = (LocaleList) obj;
    }

    @Override
    public final String toLanguageTags() {
        return this.locales.toLanguageTags();
    }

    @Override
    public final Object getLocaleList() {
        return this.locales;
    }

    /**
     * obj must be a non-null LocaleListInterface. The wrapped lists are compared, which matches
     * hashCode.
     */
    @Override
    public final boolean equals(Object obj) {
        LocaleList locales = this.locales;
        return Objects.equals(((LocaleListInterface) obj).getLocaleList(), locales);
    }

    @Override
    public final Locale get(int i) {
        return this.locales.get(i);
    }

    @Override
    public final int hashCode() {
        return this.locales.hashCode();
    }

    @Override
    public final boolean isEmpty() {
        return this.locales.isEmpty();
    }

    @Override
    public final int size() {
        return this.locales.size();
    }

    @Override
    public final String toString() {
        return this.locales.toString();
    }
}
