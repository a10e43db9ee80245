package unnamed;

import com.brivetor.player.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Loads the items of the adapter's category for the activity's content kind, applies the filter,
 * and maps each item to a ChannelListItem.
 */
public final class SearchCoroutine extends pH implements Xk {
    public final ChannelFilter $filter;
    public final ZapperChannel $listAdapter;
    public Object scope;
    public final MainActivity this$0;

    public SearchCoroutine(MainActivity activity, ZapperChannel t, ChannelFilter filter, Db continuation) {
        super(2, continuation);
        this.$filter = filter;
        this.$listAdapter = t;
        this.this$0 = activity;
    }

    @Override
    public final Object e(Object coroutineScope, Object continuation) {
        return ((SearchCoroutine) g((Zb) coroutineScope, (Db) continuation)).i(LJ.a);
    }

    @Override
    public final Db g(Object obj, Db continuation) {
        ZapperChannel t = this.$listAdapter;
        ChannelFilter filter = this.$filter;
        SearchCoroutine searchCoroutine = new SearchCoroutine(this.this$0, t, filter, continuation);
        searchCoroutine.scope = obj;
        return searchCoroutine;
    }

    @Override
    public final Object i(Object res) {
        CurveBase.throwOnFailure(res);
        Zb coroutineScope = (Zb) this.scope;
        MainActivity activity = this.this$0;
        ZapperChannel t = this.$listAdapter;
        ChannelFilter filter = this.$filter;
        Object iterable2;
        try {
            XtreamApi xtreamApi = activity.api;
            // api not yet set: wo.j0 is called, and the throw is caught below like any other
            // failure.
            if (xtreamApi == null) {
                wo.j0("api");
                throw null;
            }
            Iterable applyFilter = ChannelFilters.applyFilter(xtreamApi.getItemsByCategory(activity.contentKind, t.categoryId), filter);
            Collection arrayList = new ArrayList(CollectionSizes.sizeOrDefault(applyFilter));
            iterable2 = arrayList;
            for (Iterator it = applyFilter.iterator(); it.hasNext();) {
                LibraryItem libraryItem = (LibraryItem) it.next();
                arrayList.add(new ChannelListItem(libraryItem.name, libraryItem.icon, libraryItem, false, false, 24));
            }
        } catch (Throwable th) {
            iterable2 = CurveBase.createFailure(th);
        }
        return new zC(iterable2);
    }
}
