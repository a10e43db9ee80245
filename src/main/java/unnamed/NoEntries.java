package unnamed;

import java.util.Map;

import kotlin.collections.MapsKt;

/** The shared empty map (Kotlin's emptyMap()), read-only. */
public final class NoEntries {
    public static final Map INSTANCE = MapsKt.emptyMap();
}
