/*
 * Runs as a coroutine block. invoke creates a fresh copy through create, carrying over the
 * activity, the ZapperChannel and the filter, and then runs invokeSuspend once. The work has no
 * suspension point, so the block finishes in that single call with either the row list or a Kotlin
 * Result failure. Callers must test for the failure value rather than catch an exception.
 */
package unnamed;

import com.brivetor.player.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

/**
 * Loads the items of the adapter's category for the activity's content kind, applies the filter,
 * and maps each item to a PosterRow; a failure is returned as the failure value.
 */
public final class SearchCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ChannelFilter $filter;
    public final ZapperChannel $listAdapter;
    /**
     * Set by create to the scope the block runs in; invokeSuspend only casts it.
     */
    public Object scope;
    public final MainActivity this$0;

    public SearchCoroutine(MainActivity activity, ZapperChannel t, ChannelFilter filter, Continuation continuation) {
        super(2, continuation);
        this.$filter = filter;
        this.$listAdapter = t;
        this.this$0 = activity;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((SearchCoroutine) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        ZapperChannel t = this.$listAdapter;
        ChannelFilter filter = this.$filter;
        SearchCoroutine searchCoroutine = new SearchCoroutine(this.this$0, t, filter, continuation);
        searchCoroutine.scope = obj;
        return searchCoroutine;
    }

    @Override
    public final Object invokeSuspend(Object res) {
        // A failure passed in as the resume value is thrown here, before the try, so it is not
        // turned into a failure value.
        ResultKt.throwOnFailure(res);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        MainActivity activity = this.this$0;
        ZapperChannel t = this.$listAdapter;
        ChannelFilter filter = this.$filter;
        Object rows;
        try {
            XtreamApi xtreamApi = activity.api;
            // api not yet set: the lateinit error is raised, and the throw is caught below like any other
            // failure.
            if (xtreamApi == null) {
                Intrinsics.throwUninitializedPropertyAccessException("api");
                throw null;
            }
            // The activity's api and content kind are read when the block runs, not when it is
            // created; t.id selects the category.
            Iterable applyFilter = ChannelFilters.applyFilter(xtreamApi.getItemsByCategory(activity.contentKind, t.id), filter);
            Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(applyFilter, 10));
            // rows points at the list before it is filled, so an exception during the loop
            // replaces it with the failure and no partial list is returned.
            rows = arrayList;
            for (Iterator it = applyFilter.iterator(); it.hasNext();) {
                Channel libraryItem = (Channel) it.next();
                arrayList.add(new PosterRow(libraryItem.name, libraryItem.icon, libraryItem));
            }
        } catch (Throwable th) {
            rows = ResultKt.createFailure(th);
        }
        return rows;
    }
}
