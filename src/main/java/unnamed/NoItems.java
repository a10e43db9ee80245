package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The shared empty list (Kotlin's emptyList()), read-only. */
public final class NoItems {
    public static final List INSTANCE = CollectionsKt.emptyList();
}
