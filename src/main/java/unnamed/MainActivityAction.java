/*
 * One Function1 class serves many MainActivity callbacks. The selector fixed at construction picks
 * a branch of invoke, and that branch casts its argument to the type it expects. Branches open
 * playback requests and answer progress, favourite and visibility queries. Others switch content
 * kind, category or search kind, request the notification permission, settle a pending recreate
 * and route menu choices. Progress lookups share a per-prefsName map in
 * LocalLibrary.pendingRemovals, guarded by LocalLibrary.lock. The activity's lateinit fields must
 * be set before the branches that read them run.
 */
package unnamed;

import android.content.Intent;
import android.text.Editable;
import android.widget.EditText;

import com.brivetor.player.ui.CustomMenuActivity;
import com.brivetor.player.ui.MainActivity;
import com.brivetor.player.ui.SettingsActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Callbacks used by {@link MainActivity}; {@code selector} picks which one runs. */
public final class MainActivityAction extends Lambda<Object> implements Function1<Object, Object> {
    /**
     * Values 0 to 12 each have their own case, and any other value takes the default menu-section
     * branch. A selector paired with the wrong argument type fails with a ClassCastException at
     * the cast.
     */
    public final int selector;
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int i) {
        // super(1) gives the Lambda an arity of one, matching Function1.
        super(1);
        this.selector = i;
        this.activity = activity;
    }

    /**
     * Action branches return Unit. Selector 1 returns the progress as an int, and selectors 2, 3
     * and 6 return a Boolean.
     */
    @Override
    public final Object invoke(Object obj) {
        Channel channel;
        switch (this.selector) {
            case 0: {
                channel = (Channel) obj;
                Intrinsics.checkNotNullParameter(channel, "it");
                // The stream URL is resolved from the activity's api when this runs, then packed
                // with the channel's name and the channel itself.
                MainActivity.openItem(this.activity, new PlaybackRequest(channel.name, this.activity.api.getStreamUrl(channel), channel));
                return Unit.INSTANCE;
            }
            case 1: {
                channel = (Channel) obj;
                Intrinsics.checkNotNullParameter(channel, "it");
                int progress = 0;
                LocalLibrary localLibrary = this.activity.library;
                // A missing library is reported with the field name (lateinit); the throw null runs
                // only if that returns.
                if (localLibrary == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("library");
                    throw null;
                }
                // The key is the kind name, a colon, then the id; e.g. a kind named X with id 42
                // gives X:42. The cache built below uses the same format, so the two must stay in
                // step.
                String key = new StringBuilder(channel.kind.name()).append(":").append(channel.id).toString();
                Map map;
                // Only the lookup of the per-library map is locked; the returned map is read after
                // the lock is released.
                synchronized (LocalLibrary.lock) {
                    map = (Map) LocalLibrary.pendingRemovals.get(localLibrary.prefsName);
                }
                // A cached map answers directly, and a key it lacks gives progress 0 without
                // reloading.
                if (map != null) {
                    Integer value = (Integer) map.get(key);
                    if (value != null) {
                        progress = value;
                    }
                } else {
                    // On a cache miss, the full key-to-progress map is built from loadProgress and
                    // stored under this prefsName, then the answer is read from it.
                    Iterable<ProgressEntry> items = localLibrary.loadProgress();
                    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(items, 10));
                    // Initial capacity comes from mapCapacity of the item count and is never below 16.
                    LinkedHashMap progressByKey = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                    // If two entries produce the same key, the later entry's progress replaces the
                    // earlier one.
                    for (ProgressEntry progressEntry : items) {
                        progressByKey.put(new StringBuilder(progressEntry.channel.kind.name()).append(":").append(progressEntry.channel.id).toString(), Integer.valueOf(progressEntry.progress()));
                    }
                    synchronized (LocalLibrary.lock) {
                        LocalLibrary.pendingRemovals.put(localLibrary.prefsName, progressByKey);
                    }
                    Integer value = (Integer) progressByKey.get(key);
                    if (value != null) {
                        progress = value;
                    }
                }
                return progress;
            }
            case 2: {
                channel = (Channel) obj;
                Intrinsics.checkNotNullParameter(channel, "it");
                LocalLibrary localLibrary = this.activity.library;
                if (localLibrary == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("library");
                    throw null;
                }
                return Boolean.valueOf(localLibrary.isFavourite(channel));
            }
            case 3: {
                channel = (Channel) obj;
                Intrinsics.checkNotNullParameter(channel, "it");
                CategoryPrefs categoryPrefs = this.activity.categoryPrefs;
                if (categoryPrefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("categoryPrefs");
                    throw null;
                }
                // Returns true when the channel should be shown, the inverse of isHidden.
                return Boolean.valueOf(!categoryPrefs.isHidden(channel));
            }
            case 4: {
                PlaybackRequest request = (PlaybackRequest) obj;
                Intrinsics.checkNotNullParameter(request, "it");
                int requestCode = MainActivity.REQUEST_CODE;
                // Opens with OpenMode.ALTERNATE through openItems, unlike selector 5, which goes
                // through the static openItem.
                this.activity.openItems(request, OpenMode.ALTERNATE);
                return Unit.INSTANCE;
            }
            case 5: {
                PlaybackRequest request = (PlaybackRequest) obj;
                Intrinsics.checkNotNullParameter(request, "it");
                // Opens the request as given, by the same path selector 0 uses after building its
                // own request.
                MainActivity.openItem(this.activity, request);
                return Unit.INSTANCE;
            }
            case 6: {
                channel = (Channel) obj;
                Intrinsics.checkNotNullParameter(channel, "it");
                LocalLibrary localLibrary = this.activity.library;
                if (localLibrary == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("library");
                    throw null;
                }
                return Boolean.valueOf(localLibrary.isFavourite(channel));
            }
            case 7: {
                // Unlike most branches, the argument is not null-checked. The kind is stored, then
                // items reload with the same arguments selector 8 uses.
                ContentKind contentKind = (ContentKind) obj;
                MainActivity mainActivity = this.activity;
                mainActivity.contentKind = contentKind;
                mainActivity.loadItems(-1, true, false);
                return Unit.INSTANCE;
            }
            case 8: {
                String name = (String) obj;
                Intrinsics.checkNotNullParameter(name, "name");
                MainActivity mainActivity = this.activity;
                // Choosing a category clears selectedGroup and refreshes the selection. Both
                // fields are set before loadItems runs.
                mainActivity.selectedCategory = name;
                mainActivity.selectedGroup = null;
                mainActivity.refreshSelection();
                mainActivity.loadItems(-1, true, false);
                return Unit.INSTANCE;
            }
            case 9: {
                ContentKind contentKind = (ContentKind) obj;
                MainActivity mainActivity = this.activity;
                mainActivity.searchKind = contentKind;
                EditText editText = mainActivity.searchInput;
                // An unset searchInput throws with the name search. A null Editable searches with
                // an empty string.
                if (editText != null) {
                    Editable text = editText.getText();
                    String query = text == null ? null : text.toString();
                    mainActivity.applySearch(query == null ? "" : query);
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("search");
                throw null;
            }
            case 10: {
                Function1 callback = (Function1) obj;
                Intrinsics.checkNotNullParameter(callback, "onResult");
                MainActivity mainActivity = this.activity;
                // The callback is stored before the POST_NOTIFICATIONS request is launched, and a
                // later call replaces it.
                mainActivity.permissionCallback = callback;
                mainActivity.permissionHelper.launch("android.permission.POST_NOTIFICATIONS");
                return Unit.INSTANCE;
            }
            case 11: {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                MainActivity mainActivity = this.activity;
                // pendingRecreate is cleared either way. True recreates the activity; false resets
                // its state instead.
                mainActivity.pendingRecreate = false;
                if (booleanValue) {
                    mainActivity.recreate();
                    return Unit.INSTANCE;
                }
                mainActivity.resetState();
                return Unit.INSTANCE;
            }
            case 12: {
                MenuTarget target = (MenuTarget) obj;
                Intrinsics.checkNotNullParameter(target, "target");
                int ordinal = target.ordinal();
                MainActivity mainActivity = this.activity;
                // Only ordinals 0 to 4 act; any other target does nothing and still returns Unit.
                if (ordinal == 0) {
                    int requestCode = MainActivity.REQUEST_CODE;
                    mainActivity.showLiveTv();
                } else if (ordinal == 1) {
                    int requestCode = MainActivity.REQUEST_CODE;
                    mainActivity.showSeries(null);
                } else if (ordinal == 2) {
                    int requestCode = MainActivity.REQUEST_CODE;
                    mainActivity.showFavourites(null);
                } else if (ordinal == 3) {
                    int requestCode = MainActivity.REQUEST_CODE;
                    mainActivity.showKind(ContentKind.MOVIE);
                } else if (ordinal == 4) {
                    // Ordinal 4 starts SettingsActivity instead of switching content within this
                    // activity.
                    mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
                }
                return Unit.INSTANCE;
            }
            // Every selector without its own case lands here. It closes the menu, then starts
            // CustomMenuActivity with the section's root as the menu_root extra.
            default: {
                MenuSection section = (MenuSection) obj;
                Intrinsics.checkNotNullParameter(section, "section");
                int requestCode = MainActivity.REQUEST_CODE;
                MainActivity mainActivity = this.activity;
                mainActivity.setMenuOpen(false);
                mainActivity.startActivity(new Intent(mainActivity, CustomMenuActivity.class).putExtra("menu_root", section.root));
                return Unit.INSTANCE;
            }
        }
    }
}
