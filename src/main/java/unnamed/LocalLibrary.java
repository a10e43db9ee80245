/*
 * Stores favourites, playback progress, watch history and a set of watched keys for one account in
 * a SharedPreferences file named from the LinkStore key and secret. Lists are JSON arrays of
 * objects, read and written whole through readList and writeList. Most list changes read a list,
 * drop any entry with the same id and kind, put the new entry first, trim to a cap and write it
 * back. The constructor copies old lists from the shared "library" preferences once, then prunes
 * entries flagged deleted. Progress reads go through a static per-file cache shared by all
 * instances and guarded by lock.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class LocalLibrary {
    public final SharedPreferences prefs;
    /**
     * Trimmed once here; a blank key still builds a file name, but it keeps the old shared lists
     * from being cleared after migration.
     */
    public final String prefsKey;
    /**
     * Name of this account's preferences file, and also the key into listCache and
     * pendingRemovals, so every instance with the same name shares one cached progress list.
     */
    public final String prefsName;
    /**
     * Holds "kind:id" strings built from the favourites JSON kept in favouritesJson;
     * favouritesJson starts null, so the first isFavourite call always rebuilds the set.
     */
    public Set<String> favouriteKeys;
    public String favouritesJson;
    /**
     * Guards both static maps; loadProgress holds it only around map access, not while parsing.
     */
    public static final Object lock = new Object();
    /**
     * Progress lists keyed by file name, each sorted and cut to 20 entries by loadProgress.
     */
    public static final HashMap<String, List<ProgressEntry>> listCache = new HashMap<>();
    /**
     * loadProgress removes this file's entry whenever it fills the cache.
     */
    public static final HashMap<String, Map> pendingRemovals = new HashMap<>();

    public LocalLibrary(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "app");
        this.prefsKey = StringsKt.trim(new LinkStore(applicationContext).getKey()).toString();
        this.prefsName = ResourceCloser.combine(this.prefsKey, new LinkStore(applicationContext).getSecret());
        this.prefs = applicationContext.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        // One-time copy of the lists from the shared "library" preferences into this account's preferences.
        if (!this.prefs.getBoolean("migrated_local_library", false)) {
            SharedPreferences.Editor edit = this.prefs.edit();
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("library", Context.MODE_PRIVATE);
            Iterator it = CollectionsKt.listOf(new String[]{"favourites", "progress", "history"}).iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // A list is copied only when this file lacks it and the old file has it, so
                // existing account data is not overwritten; a null stored string is copied as
                // "[]".
                if (!this.prefs.contains(key) && sharedPreferences.contains(key)) {
                    String value = "[]";
                    String string = sharedPreferences.getString(key, "[]");
                    if (string != null) {
                        value = string;
                    }
                    edit.putString(key, value);
                }
            }
            // The flag is set even when nothing was copied, so the copy runs at most once per
            // file.
            edit.putBoolean("migrated_local_library", true).apply();
            if (!StringsKt.isBlank(this.prefsKey)) {
                sharedPreferences.edit().clear().apply();
            }
        }
        // Drop entries marked as deleted and strip the marker from the rest.
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"favourites", "progress", "history"})) {
            List<JSONObject> list = readList(key);
            // hasDeletedKey is true when any entry has a "deleted" key at all, even one set to
            // false, so the marker still gets stripped.
            boolean hasDeletedKey = true;
            if (list.isEmpty()) {
                hasDeletedKey = false;
            } else {
                Iterator<JSONObject> it = list.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        hasDeletedKey = false;
                        break;
                    }
                    if (it.next().has("deleted")) {
                        break;
                    }
                }
            }
            // optBoolean treats a missing "deleted" as false, so only entries flagged true are
            // dropped; for example [{"id":"1","deleted":true},{"id":"2","deleted":false}] keeps
            // only id 2, with its marker removed.
            ArrayList<JSONObject> arrayList = new ArrayList<>();
            for (JSONObject t : list) {
                if (!t.optBoolean("deleted", false)) {
                    arrayList.add(t);
                }
            }
            for (JSONObject jSONObject : arrayList) {
                jSONObject.remove("deleted");
            }
            // The list is rewritten only when an entry was dropped or a marker stripped, so an
            // unchanged list causes no write and no progress notification.
            if (arrayList.size() != list.size() || hasDeletedKey) {
                writeList(key, arrayList);
            }
        }
        this.favouriteKeys = SetsKt.emptySet();
    }

    /**
     * Missing text fields become empty strings and missing numbers become 0, and extension
     * defaults to "mp4". A kind that ContentKind.valueOf rejects, such as an empty string, falls
     * back to MOVIE instead of failing.
     */
    public static Channel parseItem(JSONObject jSONObject) {
        String id = jSONObject.optString("id");
        Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
        String name = jSONObject.optString("name");
        Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
        String icon = jSONObject.optString("icon");
        Intrinsics.checkNotNullExpressionValue(icon, "optString(...)");
        Object res;
        try {
            String kindName = jSONObject.optString("kind");
            Intrinsics.checkNotNullExpressionValue(kindName, "optString(...)");
            res = ContentKind.valueOf(kindName);
        } catch (Throwable th) {
            res = ResultKt.createFailure(th);
        }
        ContentKind fallback = ContentKind.MOVIE;
        ContentKind kind = (ContentKind) (res instanceof Result.Failure ? fallback : res);
        String extension = jSONObject.optString("extension", "mp4");
        Intrinsics.checkNotNullExpressionValue(extension, "optString(...)");
        int archiveDays = jSONObject.optInt("archiveDays");
        long added = jSONObject.optLong("added");
        String categoryId = jSONObject.optString("categoryId");
        Intrinsics.checkNotNullExpressionValue(categoryId, "optString(...)");
        int number = jSONObject.optInt("number");
        return new Channel(id, name, icon, kind, extension, archiveDays, added, categoryId, number);
    }

    /**
     * Writes the same field names parseItem reads, with kind as its enum name, so parseItem
     * restores the item.
     */
    public static JSONObject itemToJson(Channel libraryItem) throws JSONException {
        return new JSONObject().put("id", libraryItem.id).put("name", libraryItem.name).put("icon", libraryItem.icon).put("kind", libraryItem.kind.name()).put("extension", libraryItem.extension).put("archiveDays", libraryItem.archiveDays).put("added", libraryItem.added).put("categoryId", libraryItem.categoryId).put("number", libraryItem.number);
    }

    /**
     * Gives "kind:id"; for example kind MOVIE with id "42" gives "MOVIE:42". isFavourite builds
     * the same form from stored JSON, and the watched set stores it.
     */
    public static String itemKey(Channel libraryItem) {
        return new StringBuilder(libraryItem.kind.name()).append(":").append(libraryItem.id).toString();
    }

    /**
     * A parse failure, including a single element that is not an object, replaces the whole list
     * with an empty list.
     */
    public final List<JSONObject> readList(String key) {
        Object res;
        try {
            // A missing key reads as "[]", which gives an empty list.
            JSONArray jSONArray = new JSONArray(this.prefs.getString(key, "[]"));
            IntRange until = RangesKt.until(0, jSONArray.length());
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(until, 10));
            IntIterator it = until.iterator();
            while (it.hasNext()) {
                arrayList.add(jSONArray.getJSONObject(it.nextInt()));
            }
            res = arrayList;
        } catch (Throwable th) {
            res = ResultKt.createFailure(th);
        }
        return (List) (res instanceof Result.Failure ? CollectionsKt.emptyList() : res);
    }

    /**
     * Replaces the whole stored array. apply updates the in-memory preferences at once and saves
     * to disk in the background. Only the progress list sends notifyChanged with this file's name.
     */
    public final void writeList(String key, List<? extends JSONObject> list) {
        SharedPreferences.Editor edit = this.prefs.edit();
        JSONArray jSONArray = new JSONArray();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            jSONArray.put((JSONObject) it.next());
        }
        edit.putString(key, jSONArray.toString()).apply();
        if (Intrinsics.areEqual(key, "progress")) {
            ResourceCloser.notifyChanged(this.prefsName);
        }
    }

    /**
     * Returns the cached list for this file without reading preferences when one exists. Otherwise
     * it parses the stored list, sorts it with ComparatorFactory(4), keeps the first 20 and caches
     * that list.
     */
    public final List<ProgressEntry> loadProgress() {
        List<ProgressEntry> list;
        synchronized (lock) {
            list = listCache.get(this.prefsName);
        }
        if (list != null) {
            return list;
        }
        Iterable progress = readList("progress");
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(progress, 10));
        for (JSONObject jSONObject : (Iterable<JSONObject>) progress) {
            // A missing position, duration or updated reads as 0.
            ProgressEntry entry = new ProgressEntry(parseItem(jSONObject), jSONObject.optLong("position"), jSONObject.optLong("duration"), jSONObject.optLong("updated"));
            arrayList.add(entry);
        }
        List sorted = CollectionsKt.take(CollectionsKt.sortedWith(arrayList, new ComparatorFactory(4)), 20);
        // Two threads that both miss the cache each parse the list, and the later put replaces the
        // earlier one.
        synchronized (lock) {
            listCache.put(this.prefsName, sorted);
            pendingRemovals.remove(this.prefsName);
        }
        return sorted;
    }

    /**
     * Reads "fav_lists" as an array of strings; any parse error gives an empty list, as readList
     * does.
     */
    public final List<String> loadFavLists() {
        Object res;
        try {
            JSONArray jSONArray = new JSONArray(this.prefs.getString("fav_lists", "[]"));
            IntRange until = RangesKt.until(0, jSONArray.length());
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(until, 10));
            IntIterator it = until.iterator();
            while (it.hasNext()) {
                arrayList.add(jSONArray.getString(it.nextInt()));
            }
            res = arrayList;
        } catch (Throwable th) {
            res = ResultKt.createFailure(th);
        }
        return (List) (res instanceof Result.Failure ? CollectionsKt.emptyList() : res);
    }

    public final ArrayList getFavourites() {
        Iterable readList = readList("favourites");
        // Sorted with ComparatorFactory(5) and cut to 500 before parsing, so only the first 500 in
        // that order are returned; parseItem does not read the stored "list" name.
        Iterable take = CollectionsKt.take(CollectionsKt.sortedWith(readList, new ComparatorFactory(5)), 500);
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(take, 10));
        Iterator it = take.iterator();
        while (it.hasNext()) {
            arrayList.add(parseItem((JSONObject) it.next()));
        }
        return (ArrayList) arrayList;
    }

    public final boolean isFavourite(Channel libraryItem) {
        Intrinsics.checkNotNullParameter(libraryItem, "item");
        SharedPreferences sharedPreferences = this.prefs;
        String json = "[]";
        String string = sharedPreferences.getString("favourites", "[]");
        if (string != null) {
            json = string;
        }
        // Rebuild the key set only when the stored favourites changed.
        if (!json.equals(this.favouritesJson)) {
            List readList = readList("favourites");
            Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(readList, 10));
            Iterator it = readList.iterator();
            while (it.hasNext()) {
                JSONObject jSONObject = (JSONObject) it.next();
                // Keys use the stored kind string as is, which matches itemKey for entries written
                // by itemToJson.
                arrayList.add(jSONObject.optString("kind") + ":" + jSONObject.optString("id"));
            }
            this.favouriteKeys = CollectionsKt.toSet(arrayList);
            this.favouritesJson = json;
        }
        return this.favouriteKeys.contains(new StringBuilder(libraryItem.kind.name()).append(":").append(libraryItem.id).toString());
    }

    public final ArrayList getHistory() {
        Iterable readList = readList("history");
        // Sorted with ComparatorFactory(7) and cut to 150 before parsing.
        Iterable take = CollectionsKt.take(CollectionsKt.sortedWith(readList, new ComparatorFactory(7)), 150);
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(take, 10));
        Iterator it = take.iterator();
        while (it.hasNext()) {
            JSONObject jSONObject = (JSONObject) it.next();
            Channel item = parseItem(jSONObject);
            arrayList.add(item);
        }
        return (ArrayList) arrayList;
    }

    public final List<Channel> getRecentLive(int count) {
        ContentKind live = ContentKind.LIVE;
        ArrayList arrayList = getHistory();
        Collection collection = new ArrayList();
        for (Object t : arrayList) {
            if (((Channel) t).kind == live) {
                collection.add(t);
            }
        }
        // Live items keep history order, and a negative count is treated as 0; count 3 with five
        // live items returns the first three.
        return CollectionsKt.take((List) collection, count < 0 ? 0 : count);
    }

    public final long getSavedPosition(Channel libraryItem) {
        Intrinsics.checkNotNullParameter(libraryItem, "item");
        Object found = null;
        // Reads through loadProgress, so a cached list is used. The first entry with the same id
        // and kind gives the position, and no match gives 0.
        for (Object next : loadProgress()) {
            if (Intrinsics.areEqual(((ProgressEntry) next).item.id, libraryItem.id) && ((ProgressEntry) next).item.kind == libraryItem.kind) {
                found = next;
                break;
            }
        }
        ProgressEntry item = (ProgressEntry) found;
        return item != null ? item.position : 0;
    }

    public final void saveProgress(Channel libraryItem, long position, long duration) {
        try {
            Intrinsics.checkNotNullParameter(libraryItem, "item");
            ContentKind live = ContentKind.LIVE;
            ContentKind kind = libraryItem.kind;
            // LIVE items never store progress.
            if (kind == live) {
                return;
            }
            Iterable readList = readList("progress");
            Collection arrayList = new ArrayList();
            for (Object t : readList) {
                JSONObject entry = (JSONObject) t;
                if (!Intrinsics.areEqual(entry.optString("id"), libraryItem.id) || !Intrinsics.areEqual(entry.optString("kind"), kind.name())) {
                    arrayList.add(t);
                }
            }
            ArrayList arrayList2 = (ArrayList) arrayList;
            // At 95% or more the item counts as watched and its progress is dropped.
            boolean watched = duration > 0 && (100 * position) / duration >= 95;
            // Example: position 5,700,000 and duration 6,000,000 give 570,000,000 / 6,000,000 =
            // 95, so the entry is dropped and the item marked watched. Position 30,000 is under
            // 60000, so the old entry is removed and nothing is saved. A duration of 0 never
            // counts as watched.
            if (position >= 60000 && !watched) {
                JSONObject jSONObject = itemToJson(libraryItem).put("position", position).put("duration", duration).put("updated", System.currentTimeMillis());
                // The new entry goes first; this write does not trim the list, while loadProgress
                // keeps only 20 entries when reading.
                writeList("progress", CollectionsKt.plus(CollectionsKt.listOf(jSONObject), arrayList2));
                return;
            }
            if (watched) {
                markWatched(libraryItem, true);
            }
            // The filtered list is written even when no entry matched.
            writeList("progress", (List) arrayList2);
        } catch (JSONException e) {
            // The JSONException from put is rethrown as is.
            throw rethrow(e);
        }
    }

    public final void addToHistory(Channel libraryItem) {
        try {
            Intrinsics.checkNotNullParameter(libraryItem, "item");
            Iterable readList = readList("history");
            Collection arrayList = new ArrayList();
            for (Object t : readList) {
                JSONObject entry = (JSONObject) t;
                if (!Intrinsics.areEqual(entry.optString("id"), libraryItem.id) || !Intrinsics.areEqual(entry.optString("kind"), libraryItem.kind.name())) {
                    arrayList.add(t);
                }
            }
            ArrayList arrayList2 = (ArrayList) arrayList;
            JSONObject jSONObject = itemToJson(libraryItem).put("updated", System.currentTimeMillis());
            // The item moves to the front with a fresh time, and once the list exceeds 150 the
            // entries at the end are dropped.
            writeList("history", (List) CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(jSONObject), arrayList2), 150));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public final void setFavouriteList(Channel libraryItem, String list) {
        try {
            Intrinsics.checkNotNullParameter(libraryItem, "item");
            Intrinsics.checkNotNullParameter(list, "list");
            Iterable readList = readList("favourites");
            Collection arrayList = new ArrayList();
            for (Object t : readList) {
                JSONObject entry = (JSONObject) t;
                if (!Intrinsics.areEqual(entry.optString("id"), libraryItem.id) || !Intrinsics.areEqual(entry.optString("kind"), libraryItem.kind.name())) {
                    arrayList.add(t);
                }
            }
            ArrayList arrayList2 = (ArrayList) arrayList;
            // Re-adding an item replaces its old entry and records the list name under "list".
            JSONObject jSONObject = itemToJson(libraryItem).put("updated", System.currentTimeMillis()).put("list", list);
            writeList("favourites", (List) CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(jSONObject), arrayList2), 500));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public final void removeFavourite(Channel libraryItem) {
        try {
            Intrinsics.checkNotNullParameter(libraryItem, "item");
            List arrayList = readList("favourites");
            Collection arrayList2 = new ArrayList();
            for (Object t : arrayList) {
                JSONObject entry = (JSONObject) t;
                if (!Intrinsics.areEqual(entry.optString("id"), libraryItem.id) || !Intrinsics.areEqual(entry.optString("kind"), libraryItem.kind.name())) {
                    arrayList2.add(t);
                }
            }
            ArrayList arrayList3 = (ArrayList) arrayList2;
            // Nothing was removed, so the item is added instead.
            if (arrayList3.size() == arrayList.size()) {
                JSONObject jSONObject = itemToJson(libraryItem).put("updated", System.currentTimeMillis());
                arrayList3 = (ArrayList) CollectionsKt.plus(CollectionsKt.listOf(jSONObject), arrayList3);
            }
            // The cap of 500 applies whether the item was removed or added.
            writeList("favourites", (List) CollectionsKt.take(arrayList3, 500));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public final Set<String> getWatched() {
        Set emptySets = SetsKt.emptySet();
        // The set returned by SharedPreferences must not be modified, so markWatched writes a new
        // set instead.
        Set<String> stringSet = this.prefs.getStringSet("watched", emptySets);
        return stringSet != null ? stringSet : emptySets;
    }

    /**
     * isWatched true adds the key and false removes it. LIVE items are ignored.
     */
    public final void markWatched(Channel libraryItem, boolean isWatched) {
        Intrinsics.checkNotNullParameter(libraryItem, "item");
        ContentKind live = ContentKind.LIVE;
        ContentKind kind = libraryItem.kind;
        if (kind == live) {
            return;
        }
        LinkedHashSet watched;
        if (isWatched) {
            // SetsKt.plus and minus return a new LinkedHashSet, which the cast relies on; removing
            // an absent key leaves the contents unchanged.
            watched = (LinkedHashSet) SetsKt.plus(getWatched(), itemKey(libraryItem));
        } else {
            Set<String> set = getWatched();
            watched = (LinkedHashSet) SetsKt.minus(set, itemKey(libraryItem));
        }
        this.prefs.edit().putStringSet("watched", watched).apply();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
