/*
 * Runs the live TV screen. It loads the channel catalogue in a background job and shows categories
 * and channels in two RecyclerViews. One channel is kept as "current", with its now and next
 * programme and an optional inline preview player. onCreate builds the settings, caches, ApiClient
 * and both adapters, wires navigation and then calls loadChannels. Choosing a category goes
 * through selectCategory, which checks the PIN lock, to loadCategory; tuning a channel goes
 * through setCurrentChannel, which starts the preview and an EPG job. The methods share mutable
 * state (current, current_cat, unlocked_cat, visible, live_all, and the counters cat_load_seq and
 * tune_generation), and launched tasks are handed the counter value from the moment they start.
 * Digits typed on the remote are gathered in dispatchKeyEvent and resolved by commitNumericInput;
 * onPause stops the preview and any entry, onResume re-reads settings and reloads the current
 * category, and onDestroy releases the player.
 */
package com.brivetor.player.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lusoplay.player.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import unnamed.XtreamApi;
import unnamed.CatalogCache;
import unnamed.AppConfig;
import unnamed.AppLog;
import unnamed.BaseActivity;
import unnamed.BlankText;
import unnamed.BottomNavClickListener;
import unnamed.CancellableTask;
import unnamed.LiveCategoryAdapter;
import unnamed.ZapperChannel;
import unnamed.CategoryLocks;
import unnamed.CategoryPrefs;
import unnamed.Channel;
import unnamed.ChannelListAdapter;
import unnamed.ChannelContexts;
import unnamed.ChannelScrollListener;
import unnamed.Checks;
import unnamed.ContentKind;
import unnamed.DelayedPlayTask;
import unnamed.DeviceLimits;
import androidx.appcompat.app.AlertDialog;
import unnamed.Drawers;
import unnamed.EpgCache;
import unnamed.EpgRequestTask;
import unnamed.FocusEffectListener;
import unnamed.HeaderClickListener;
import unnamed.HeaderKeyListener;
import unnamed.Helpers;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import unnamed.IndexedRunnable;
import unnamed.ItemListBuilder;
import unnamed.Jobs;
import unnamed.LaunchedTask;
import unnamed.LocalLibrary;
import unnamed.ListFactory;
import unnamed.Lists;
import unnamed.LiveAction;
import unnamed.LiveCallback;
import unnamed.LiveClickListener;
import unnamed.LiveRunnable;
import unnamed.LoadChannelsContinuation;
import unnamed.LoadChannelsTask;
import unnamed.NavAction;
import unnamed.NavLayout;
import unnamed.NavLayouts;
import unnamed.NavSetup;
import unnamed.NavStyle;
import unnamed.NoEntries;
import unnamed.NoItems;
import unnamed.NumberText;
import unnamed.PermitPool;
import unnamed.PermitPools;
import unnamed.LiveDismissListener;
import unnamed.PinShowListener;
import unnamed.Prefs;
import unnamed.PreviewTask;
import unnamed.EpgEntry;
import unnamed.RailClickListener;
import unnamed.ResumeTask;
import unnamed.ScrollToRunnable;
import unnamed.SearchActionListener;
import unnamed.FocusChangeHandler;
import unnamed.SearchSubmit;
import unnamed.SizeHints;
import unnamed.SortMode;
import kotlin.jvm.internal.Ref;
import unnamed.Support;
import unnamed.TickRunnable;
import unnamed.TunedEpgTask;
import unnamed.UserAgents;
import unnamed.UnlockAction;

public final class LiveActivity extends BaseActivity {
    // Virtual categories that are never locked or hidden
    public static final List SPECIAL_CATEGORIES = ListFactory.of(new String[]{"__favourites__", "__guide__", "__catchup__"});
    /**
     * Settings store created in onCreate. Most methods read it without a null check, so they
     * depend on onCreate having run; only onResume tests it for null.
     */
    public Prefs prefs;
    /**
     * Theme version captured in onCreate; onResume compares it with the stored value and recreates
     * the activity when they differ.
     */
    public int prefs_version;
    /**
     * Rebuilt in onResume whenever a server URL is set, so server or credential changes saved
     * elsewhere apply on return; prefetchEpg does nothing while it is null.
     */
    public XtreamApi api;
    public LocalLibrary library;
    public CategoryLocks categoryLocks;
    public CategoryPrefs categoryPrefs;
    public EpgCache epgCache;
    public RecyclerView categoriesView;
    public RecyclerView channelsView;
    public ProgressBar loading;
    public TextView empty;
    public LiveCategoryAdapter categoryAdapter;
    public ChannelListAdapter channelAdapter;
    /**
     * Set once in onCreate before the layout is chosen. It decides the layout, rail versus bottom
     * navigation, and which remote keys onKeyDown handles.
     */
    public boolean isTv;
    /**
     * True only while the side drawer is shown; closeDrawer clears it and onBackPressed checks it
     * first.
     */
    public boolean drawer_open;
    public long last_key_time;
    /**
     * Channel whose details fill the tuned panel and which is previewed; null until the first
     * setCurrentChannel call.
     */
    public Channel current;
    /**
     * Incremented on every setCurrentChannel and passed to the TunedEpgTask launched there, so
     * each launch carries a value that no earlier launch had.
     */
    public int tune_generation;
    public LaunchedTask epg_job;
    /**
     * Started in onResume and cancelled in onPause and before each relaunch, so at most one is
     * kept referenced.
     */
    public LaunchedTask resume_job;
    public View tuned_box;
    public PlayerView preview_view;
    public ExoPlayer player;
    /**
     * Job started by startPreview; clearPreviewState cancels it and sets it back to null.
     */
    public LaunchedTask preview_job;
    /**
     * Elapsed-realtime stamp of the last preview stop while media was loaded; playChannel waits up
     * to one second after it.
     */
    public long last_stop_ms;
    /**
     * Incremented by every loadCategory and read by requestEpg as the generation passed to each
     * EPG request.
     */
    public int cat_load_seq;
    /**
     * CategoryItem entries for the real categories, appended after the virtual entries by
     * buildCategoryList.
     */
    public List cats_items;
    public List live_cats;
    /**
     * Every live channel, unfiltered; the locked and hidden filters are applied by the methods
     * that read it.
     */
    public List live_all;
    /**
     * Category id to channel list, used as stored for any non-virtual id in channelsForCategory.
     */
    public Map by_cat;
    /**
     * Channel list searched by numeric tuning, tuneToChannel and prefetchEpg, and handed to the
     * player and guide as context; starts empty.
     */
    public List<Channel> visible;
    /**
     * Id of the channel picked by commitNumericInput when its category had to be switched first;
     * "" when none.
     */
    public String pending_tune_id;
    /**
     * Digits typed on the remote so far, never more than five; "" when no entry is in progress.
     */
    public String numeric_input;
    /**
     * Main-looper handler that posts the numeric tick and timeout; onDestroy removes all of its
     * callbacks.
     */
    public final Handler numeric_handler;
    public final LiveRunnable numeric_timeout;
    public final TickRunnable numeric_tune;
    /**
     * Id last passed to loadCategory; "" stands for all channels.
     */
    public String current_cat;
    /**
     * Locked category the user opened with the PIN; selectCategory resets it to "" whenever a
     * category without a lock is chosen.
     */
    public String unlocked_cat;
    /**
     * Id of the channel last previewed; clearPreviewState sets it to "", and startPreview compares
     * it to avoid restarting the same preview.
     */
    public String preview_id;
    /**
     * Maps channel id to the elapsedRealtime of its last EPG request; prefetchEpg skips ids asked
     * within the last ten minutes.
     */
    public final HashMap epg_asked;
    public final LiveRunnable focusRetryTask;
    public final PermitPool concurrencyLimiter;
    /**
     * Written by focusHeaderButton; the constructor sets it to true.
     */
    public boolean awaiting_initial_focus;

    /**
     * Resolves a category id to its channels. The virtual ids are filtered on the fly: favourites
     * keep live, unlocked channels; catch-up keeps unlocked channels with archive days and EPG
     * enabled; "" keeps unlocked channels whose category is not hidden. Any other id, "__guide__"
     * included, is looked up in by_cat and returned without lock or hidden filtering, and an id
     * that is not found yields the shared empty list. categoryId must not be null, because a
     * switch on a null String throws NullPointerException.
     */
    public static final List channelsForCategory(LiveActivity activity, String categoryId) {
        ContentKind kind = ContentKind.LIVE;
        switch (categoryId) {
            case "__favourites__": {
                ArrayList favourites = activity.library.getFavourites();
                ArrayList result = new ArrayList<>();
                for (Object item : favourites) {
                    Channel channel = (Channel) item;
                    // Favourites can hold other kinds of content, so the kind check keeps only
                    // live channels.
                    if (channel.kind == kind && !activity.categoryLocks.isChannelLocked(channel)) {
                        result.add(channel);
                    }
                }
                return result;
            }
            case "__catchup__": {
                ArrayList result = new ArrayList<>();
                for (Object item : activity.live_all) {
                    Channel channel = (Channel) item;
                    if (channel.archiveDays > 0 && !activity.categoryLocks.isChannelLocked(channel)
                            && !activity.categoryPrefs.isEpgDisabled(channel)) {
                        result.add(channel);
                    }
                }
                return result;
            }
            // Same two filters as allowedLiveChannels, in the same order: locked channels are
            // dropped first, then those whose category is hidden for live content.
            case "": {
                CategoryLocks locks = activity.categoryLocks;
                ArrayList unlocked = new ArrayList<>();
                for (Object item : activity.live_all) {
                    if (!locks.isChannelLocked((Channel) item)) {
                        unlocked.add(item);
                    }
                }
                ArrayList result = new ArrayList<>();
                for (Object item : unlocked) {
                    Channel channel = (Channel) item;
                    if (!activity.categoryPrefs.isCategoryHidden(kind, channel.categoryId)) {
                        result.add(channel);
                    }
                }
                return result;
            }
            default:
                break;
        }
        List list = (List) activity.by_cat.get(categoryId);
        if (list == null) {
            list = NoItems.INSTANCE;
        }
        return list;
    }

    /**
     * Records whether initial focus is still awaited, then focuses the sort button. When that
     * button is absent or not VISIBLE (GONE or INVISIBLE), it focuses the refresh button instead.
     * It returns whatever requestFocus reports.
     */
    public static final boolean focusHeaderButton(LiveActivity activity, boolean awaitingInitialFocus) {
        activity.awaiting_initial_focus = awaitingInitialFocus;
        View view = activity.findViewById(R.id.header_sort);
        if (view == null || view.getVisibility() != View.VISIBLE) {
            view = activity.findViewById(R.id.header_refresh);
        }
        return view.requestFocus();
    }

    // Redraws the EPG of the visible rows and asks again for programmes that have ended
    public static final void refreshVisibleEpg(LiveActivity activity) {
        // Nothing is refreshed until onCreate has built the channel adapter.
        if (activity.channelAdapter == null) {
            return;
        }
        if (activity.channelsView.isComputingLayout()) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = activity.channelsView.getLayoutManager();
        LinearLayoutManager manager = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
        if (manager == null) {
            return;
        }
        // first and last bound the rows handled below; a negative first or a last below first
        // leaves nothing to do.
        int first = manager.findFirstVisibleItemPosition();
        int last = manager.findLastVisibleItemPosition();
        if (first < 0 || last < first) {
            return;
        }
        ChannelListAdapter adapter = activity.channelAdapter;
        // Clamped to the last adapter index so a bound past the end is cut off. For example, first
        // 3 and last 12 with 10 items notifies rows 3 to 9, a count of 7, with the "epg" payload.
        int min = Math.min(last, adapter.getItemCount() - 1);
        if (first >= 0 && first <= min) {
            adapter.notifyItemRangeChanged(first, min - first + 1, "epg");
        }
        Channel current = activity.current;
        Iterable expired;
        if (first < 0) {
            expired = NoItems.INSTANCE;
        } else {
            int end = Math.min(last, adapter.getItemCount() - 1);
            IntRange range = new IntRange(first, end);
            ArrayList ids = new ArrayList<>(SizeHints.sizeOf(range));
            IntIterator iterator = range.iterator();
            while (iterator.hasNext()) {
                int index = iterator.nextInt();
                // Row ids are read by position from adapter.differ.items.
                ids.add(((Channel) adapter.getCurrentList().get(index)).id);
            }
            ArrayList ended = new ArrayList<>();
            for (Object item : ids) {
                String id = (String) item;
                EpgEntry programme = (EpgEntry) adapter.epgById.get(id);
                // Only rows whose programme is already in epgById and reports isOver are
                // collected; rows with no programme at all are left to prefetchEpg.
                if (programme != null && programme.isOver()) {
                    ended.add(id);
                }
            }
            expired = ended;
        }
        Set ids = Lists.toMutableSet(expired);
        // The current channel is taken out of the request set and re-tuned with force, so its
        // tuned panel and TunedEpgTask restart through setCurrentChannel rather than through a
        // plain EpgRequestTask.
        if (current != null) {
            String id = current.id;
            EpgEntry programme = (EpgEntry) activity.channelAdapter.epgById.get(id);
            if (programme != null && programme.isOver()) {
                ids.remove(id);
                activity.setCurrentChannel(current, true);
            }
        }
        // These ids skip the ten-minute check that prefetchEpg applies, so ended programmes are
        // always requested again; prefetchEpg then covers rows that still have no programme.
        activity.requestEpg(ids);
        activity.prefetchEpg();
    }

    /**
     * An exact number match wins. Failing that, for a positive number the list position is used
     * only when no channel in the list carries a positive number. With unnumbered channels [A, B,
     * C], 2 gives B and 4 gives null through getOrNull. A request for 0 only ever matches a
     * channel whose number field is 0.
     */
    public static Channel findChannelByNumber(int number, List channels) {
        for (Object item : channels) {
            if (((Channel) item).number == number) {
                return (Channel) item;
            }
        }
        if (number > 0) {
            // Without numbered channels the position in the list is the number
            if (!channels.isEmpty()) {
                for (Object item : channels) {
                    if (((Channel) item).number > 0) {
                        return null;
                    }
                }
            }
            return (Channel) Lists.getOrNull(number - 1, channels);
        }
        return null;
    }

    /**
     * Bit 2 of flags forces openSearch to false; flags 3 opens without search even when openSearch
     * is true. The query passed on is always empty.
     */
    public static void openSection(LiveActivity activity, String destination, boolean openSearch, int flags) {
        activity.openMainDestination(destination, "", (flags & 2) != 0 ? false : openSearch);
    }

    /**
     * Every live channel the user may tune. Locked channels are removed first, then channels in
     * categories hidden for live content. Numeric tuning falls back to this list when a number is
     * not in visible.
     */
    public final ArrayList allowedLiveChannels() {
        CategoryLocks locks = categoryLocks;
        ArrayList unlocked = new ArrayList<>();
        for (Object item : live_all) {
            if (!locks.isChannelLocked((Channel) item)) {
                unlocked.add(item);
            }
        }
        ArrayList result = new ArrayList<>();
        for (Object item : unlocked) {
            Channel channel = (Channel) item;
            if (!categoryPrefs.isCategoryHidden(ContentKind.LIVE, channel.categoryId)) {
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * Acts only in the drawer layout while the drawer is open. The flag is cleared before
     * Drawers.close, so a second call does nothing.
     */
    public final void closeDrawer(boolean animate) {
        if (isDrawerLayout() && drawer_open) {
            drawer_open = false;
            View nav = findViewById(R.id.live_bottom_nav);
            View scrim = findViewById(R.id.drawer_scrim);
            Drawers.close(nav, scrim, animate);
        }
    }

    public final ItemListBuilder buildCategoryList() {
        ItemListBuilder categories = new ItemListBuilder();
        categories.add(new ZapperChannel("__guide__", "Guia TV", "", false));
        for (Object item : live_all) {
            // The catch-up entry is added once, as soon as any channel has archive days.
            if (((Channel) item).archiveDays > 0) {
                categories.add(new ZapperChannel("__catchup__", "Rever TV", "", false));
                break;
            }
        }
        categories.add(new ZapperChannel("", "Todos", "", false));
        ArrayList favourites = library.getFavourites();
        // Favoritos is added only when a favourite passes the same live and unlocked test that
        // channelsForCategory applies, so these filters cannot turn the entry into an empty list.
        if (!favourites.isEmpty()) {
            for (Channel channel : (ArrayList<Channel>) favourites) {
                if (channel.kind == ContentKind.LIVE && !categoryLocks.isChannelLocked(channel)) {
                    categories.add(new ZapperChannel("__favourites__", "Favoritos", "", false));
                    break;
                }
            }
        }
        // Real categories follow the virtual entries, in cats_items order.
        categories.addAll(cats_items);
        return Helpers.build(categories);
    }

    /**
     * Each id is stamped in epg_asked before its job is launched, so a prefetch that runs while
     * the request is still in flight skips it. One EpgRequestTask is launched per id, each tagged
     * with the current cat_load_seq. An empty collection launches nothing.
     */
    public final void requestEpg(Collection ids) {
        if (ids.isEmpty()) {
            return;
        }
        int generation = this.cat_load_seq;
        long now = SystemClock.elapsedRealtime();
        for (String id : (Collection<String>) ids) {
            epg_asked.put(id, now);
            Jobs.launch(Support.scope(this), null, new EpgRequestTask(this, generation, id, null), 3);
        }
    }

    /**
     * Never true on a TV. Otherwise it is true in "sidebar" navigation mode, or whenever the
     * screen is in landscape (orientation 2 is Configuration.ORIENTATION_LANDSCAPE), so rotating a
     * phone changes the answer. onCreate therefore calls it again at each point instead of storing
     * it.
     */
    public final boolean isDrawerLayout() {
        return !isTv && (Checks.same(AppConfig.navMode, "sidebar")
                || !isTv && getResources().getConfiguration().orientation == 2);
    }

    /**
     * Only "movies" and "series" map to a content kind, and only those are checked against the
     * per-user block. A blocked kind returns silently and leaves this screen open; any other
     * destination goes straight through. The choice is saved, and MainActivity is brought forward
     * with CLEAR_TOP and SINGLE_TOP so an existing instance is reused and the activities above it
     * are removed. Then this activity finishes.
     */
    public final void openMainDestination(String destination, String query, boolean openSearch) {
        ContentKind kind;
        if (Checks.same(destination, "movies")) {
            kind = ContentKind.MOVIE;
        } else if (Checks.same(destination, "series")) {
            kind = ContentKind.SERIES;
        } else {
            kind = null;
        }
        if (kind != null && Checks.isKindBlocked(this, prefs.username(), kind)) {
            return;
        }
        prefs.setMainDestination(destination);
        startActivity(new Intent(this, MainActivity.class).putExtra("mainDestination", destination)
                .putExtra("openSearch", openSearch).putExtra("searchQuery", query)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Resets the entry and cancels both the pending tick and the timeout, so neither fires on
     * input that is gone. It then hides the overlay if this layout has one.
     */
    public final void clearNumericInput() {
        numeric_input = "";
        Handler handler = numeric_handler;
        handler.removeCallbacks(numeric_timeout);
        handler.removeCallbacks(numeric_tune);
        View view = findViewById(R.id.numeric_tune);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the spinner and makes the empty-state text inert (hidden, not clickable, not
     * focusable, listener removed), so no click handler set on it earlier can fire during the
     * load. Then it starts LoadChannelsTask.
     */
    public final void loadChannels() {
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        empty.setClickable(false);
        empty.setFocusable(false);
        empty.setOnClickListener(null);
        Jobs.launch(Support.scope(this), null, new LoadChannelsTask(this, null), 3);
    }

    // Requests the EPG of the visible rows (plus a few below) that has neither been loaded nor asked for recently
    public final void prefetchEpg() {
        // Needs both the adapter and an API client, so nothing is requested before onCreate or
        // while api is null.
        if (channelAdapter != null && api != null) {
            RecyclerView.LayoutManager layoutManager = channelsView.getLayoutManager();
            LinearLayoutManager manager = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
            if (manager == null) {
                return;
            }
            int first = manager.findFirstVisibleItemPosition();
            int last = manager.findLastVisibleItemPosition();
            if (first >= 0 && last >= first) {
                long now = SystemClock.elapsedRealtime();
                ChannelListAdapter adapter = channelAdapter;
                // The window reaches four rows past the last bound and is then clamped to the item
                // count. Bounds 0 to 7 check rows 0 to 9 when there are 10 items, and rows 0 to 11
                // when there are 30.
                last += 4;
                Iterable missing;
                if (first < 0) {
                    missing = NoItems.INSTANCE;
                } else {
                    int end = Math.min(last, adapter.getItemCount() - 1);
                    IntRange range = new IntRange(first, end);
                    ArrayList ids = new ArrayList<>(SizeHints.sizeOf(range));
                    IntIterator iterator = range.iterator();
                    while (iterator.hasNext()) {
                        int index = iterator.nextInt();
                        ids.add(((Channel) adapter.getCurrentList().get(index)).id);
                    }
                    ArrayList withoutEpg = new ArrayList<>();
                    for (Object item : ids) {
                        String id = (String) item;
                        // A row needs a request only when neither the adapter's epgById nor its
                        // EpgCache holds a programme for it.
                        if (adapter.epgById.get(id) == null && adapter.epgCache.get(id) == null) {
                            withoutEpg.add(id);
                        }
                    }
                    missing = withoutEpg;
                }
                ArrayList toRequest = new ArrayList<>();
                candidates:
                for (Object item : missing) {
                    String id = (String) item;
                    // EPG-disabled channels are found by scanning visible for the id; a match
                    // jumps straight to the next candidate.
                    for (Channel channel : (List<Channel>) visible) {
                        if (Checks.same(channel.id, id) && categoryPrefs.isEpgDisabled(channel)) {
                            continue candidates;
                        }
                    }
                    Long askedAt = (Long) epg_asked.get(id);
                    // 600000 ms is ten minutes. An id asked at 1000000 is skipped at 1500000,
                    // since the gap of 500000 is not over the limit, and is requested again at
                    // 1700000.
                    if (askedAt != null && now - askedAt <= 600000L) {
                        continue;
                    }
                    toRequest.add(id);
                }
                requestEpg(toRequest);
            }
        }
    }

    /**
     * Opens EpgActivity for one channel. It passes unlockedCategoryId(), which is empty unless the
     * current category was opened with the PIN, and the current category title. The context is the
     * visible list, or just this channel when that list is empty. A blank token from
     * ChannelContexts.put is dropped, so no empty token extra is sent.
     */
    public final void openGuide(Channel channel, boolean catchup) {
        Intent intent = new Intent(this, EpgActivity.class).putExtra("catchup", catchup)
                .putExtra("unlockedLiveCategoryId", unlockedCategoryId()).putExtra("streamId", channel.id)
                .putExtra("title", channel.name).putExtra("archiveDays", channel.archiveDays)
                .putExtra("categoryTitle", currentCategoryTitle());
        List channels = visible;
        String token = ChannelContexts.put(this, channels.isEmpty() ? Helpers.singletonList(channel) : channels);
        if (BlankText.isBlank(token)) {
            token = null;
        }
        if (token != null) {
            intent.putExtra("channelContextToken", token);
        }
        startActivity(intent);
    }

    /**
     * Chooses the channel for the guide: the current one, else the first visible, else the first
     * live channel. With no channels at all it only shows a toast.
     */
    public final void openGuideForCurrent() {
        Channel current = this.current;
        if (current == null) {
            current = (Channel) Lists.firstOrNull(visible);
            if (current == null) {
                current = (Channel) Lists.firstOrNull(live_all);
            }
        }
        if (current == null) {
            Toast.makeText(this, "Sem canais para mostrar no guia", Toast.LENGTH_SHORT).show();
            return;
        }
        openGuide(current, false);
    }

    /**
     * Updates history before leaving. The previous-channel setting changes only when the stored
     * last channel differs: with last A, opening B stores previous A and last B, and opening B
     * again leaves previous at A. The channel is then added to recents, and visible is handed over
     * through a context token along with the stream details.
     */
    public final void openPlayer(Channel channel, String url) {
        AppLog.INSTANCE.log("live opens player");
        if (!BlankText.isBlank(prefs.lastChannelId())) {
            if (!prefs.lastChannelId().equals(channel.id)) {
                prefs.setPreviousChannelId(prefs.lastChannelId());
            }
        }
        prefs.setLastChannelId(channel.id);
        library.addToHistory(channel);
        String token = ChannelContexts.put(this, visible);
        startActivity(new Intent(this, PlayerActivity.class).putExtra("channelContextToken", token)
                .putExtra("unlockedLiveCategoryId", unlockedCategoryId()).putExtra("channelContext", currentCategoryTitle())
                .putExtra("url", url).putExtra("title", channel.name).putExtra("live", true)
                .putExtra("streamId", channel.id).putExtra("kind", channel.kind.name()).putExtra("icon", channel.icon)
                .putExtra("archiveDays", channel.archiveDays));
    }

    /**
     * Chooses a black or white sort icon from the Rec. 601 luma 0.299R + 0.587G + 0.114B against a
     * threshold of 150. The surface colour held in UiUtils is tested while a non-default live sort
     * is active, and the background colour otherwise. White (255, 255, 255) scores 255 and gets
     * black; pure blue (0, 0, 255) scores about 29 and gets white.
     */
    public final void updateSortIcon() {
        boolean sorted = prefs.sortMode("live") != SortMode.DEFAULT;
        ImageView view = (ImageView) findViewById(R.id.header_sort);
        if (view != null) {
            int tint = Color.WHITE;
            if (sorted) {
                prefs.accentColor();
                int color = UserAgents.surfaceColor;
                double red = Color.red(color) * 0.299;
                double green = Color.green(color) * 0.587 + red;
                if (Color.blue(color) * 0.114 + green > 150.0) {
                    tint = Color.BLACK;
                }
            } else {
                int color = prefs.backgroundColor();
                double red = Color.red(color) * 0.299;
                double green = Color.green(color) * 0.587 + red;
                if (Color.blue(color) * 0.114 + green > 150.0) {
                    tint = Color.BLACK;
                }
            }
            view.setImageTintList(ColorStateList.valueOf(tint));
        }
    }

    /**
     * The stream URL is resolved first, then the preview is cleared. Clearing updates last_stop_ms
     * when it stops a loaded preview, so the delay computed next includes that stop.
     */
    public final void playChannel(Channel channel) {
        String url = api.getStreamUrl(channel);
        clearPreviewState();
        // Give the stopped preview up to a second before the player opens
        long delay = Support.clamp(1000L - (SystemClock.elapsedRealtime() - last_stop_ms), 0L, 1000L);
        // A preview stopped 300 ms ago gives 1000 - 300 = 700 ms of waiting in DelayedPlayTask.
        // One stopped 2500 ms ago gives -1500, clamped to 0, so the player opens at once. A stop
        // made by the clear just above gives close to the full 1000.
        if (delay > 0L) {
            Jobs.launch(Support.scope(this), null, new DelayedPlayTask(delay, this, channel, url, null), 3);
        } else {
            openPlayer(channel, url);
        }
    }

    /**
     * Requires the layout to contain both the preview box and the PlayerView, the "live_preview"
     * setting (on by default), and a device that DeviceLimits does not class as low-end.
     */
    public final boolean isPreviewEnabled() {
        if (tuned_box != null && preview_view != null) {
            SharedPreferences preferences = prefs.preferences;
            if (preferences.getBoolean("live_preview", true) && !DeviceLimits.isLowEnd(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tunes only channels present in visible, and the index found is used for scrolling.
     * setCurrentChannel is forced, so preview and EPG restart even when the channel is already
     * current. On TV a second scroll is posted and runs later from the view's message queue.
     */
    public final void tuneToChannel(Channel channel) {
        String id = channel.id;
        int index = 0;
        Iterator iterator = visible.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                index = -1;
                break;
            }
            if (Checks.same(((Channel) iterator.next()).id, id)) {
                break;
            }
            index++;
        }
        if (index < 0) {
            return;
        }
        setCurrentChannel(channel, true);
        channelAdapter.select(id);
        channelsView.scrollToPosition(index);
        if (isTv) {
            channelsView.post(new ScrollToRunnable(this, index, 1));
        }
    }

    /**
     * Leaves a running preview alone when the same channel already has media items. Otherwise the
     * old preview is always cleared, and a new PreviewTask starts only for live channels outside
     * the catch-up and guide categories, so in those categories the preview stays stopped.
     */
    public final void startPreview(Channel channel) {
        if (!isPreviewEnabled()) {
            return;
        }
        if (Checks.same(preview_id, channel.id)) {
            Player player = this.player;
            Integer count = player != null ? player.getMediaItemCount() : null;
            if (count != null && count > 0) {
                return;
            }
        }
        clearPreviewState();
        if (channel.kind == ContentKind.LIVE && !Checks.same(current_cat, "__catchup__")
                && !Checks.same(current_cat, "__guide__")) {
            preview_job = Jobs.launch(Support.scope(this), null, new PreviewTask(this, channel, null), 3);
        }
    }

    /**
     * "__guide__" opens the guide instead of loading anything. The lock check applies only to ids
     * found in cats_items, so the virtual ids never ask for a PIN. A locked category that matches
     * unlocked_cat loads directly; otherwise a PIN dialog is shown and loading is left to the
     * UnlockAction handed to its show listener. Choosing any category without a lock resets
     * unlocked_cat, so returning later to a locked category asks for the PIN again.
     */
    public final void selectCategory(String categoryId, boolean focusChannel) {
        if (Checks.same(categoryId, "__guide__")) {
            openGuideForCurrent();
            return;
        }
        ZapperChannel category = null;
        for (Object item : cats_items) {
            if (Checks.same(((ZapperChannel) item).id, categoryId)) {
                category = (ZapperChannel) item;
                break;
            }
        }
        if (category != null && categoryLocks.isCategoryLocked(ContentKind.LIVE, categoryId)) {
            if (Checks.same(unlocked_cat, categoryId)) {
                loadCategory(categoryId, focusChannel);
            } else {
                UnlockAction onUnlock = new UnlockAction(this, categoryId, focusChannel);
                EditText pinInput = new EditText(this);
                // numeric password input
                pinInput.setInputType(18);
                // The length filter caps the PIN at four characters, in line with the hint text.
                pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                pinInput.setHint("PIN de 4 d\u00edgitos");
                pinInput.setSingleLine(true);
                int padding = (int) (18 * pinInput.getResources().getDisplayMetrics().density);
                pinInput.setPadding(padding, padding, padding, padding);
                Ref.BooleanRef state = new Ref.BooleanRef();
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Categoria protegida \u00b7 " + category.name)
                        .setView(pinInput);
                // Both buttons are created with null listeners; the dialog, the input, the unlock
                // action and the shared StateHolder are handed to PinShowListener and
                // PinDismissListener instead.
                builder.setNegativeButton("Cancelar", null);
                builder.setPositiveButton("Desbloquear", null);
                AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new LiveDismissListener(state, this));
                dialog.setOnShowListener(new PinShowListener(dialog, onUnlock, state, pinInput, this));
                dialog.show();
            }
            return;
        }
        unlocked_cat = "";
        loadCategory(categoryId, focusChannel);
    }

    /**
     * Each call takes a new, higher cat_load_seq and passes it to LoadCategoryTask together with
     * the id, the focus flag and the current live sort mode, so every task gets a number different
     * from all earlier ones. current_cat and the adapter selection change at once, before the task
     * finishes. Catch-up is never saved, so the stored last category keeps its earlier value while
     * catch-up is open.
     */
    public final void loadCategory(String categoryId, boolean focusChannel) {
        int seq = ++cat_load_seq;
        this.current_cat = categoryId;
        if (!Checks.same(categoryId, "__catchup__")) {
            prefs.setLastCategoryId(categoryId);
        }
        categoryAdapter.select(categoryId);
        SortMode sortMode = prefs.sortMode("live");
        Jobs.launch(Support.scope(this), null, new LoadChannelsContinuation(seq, this, categoryId, focusChannel, sortMode), 3);
    }

    /**
     * Without force, choosing the id that is already current does nothing. Otherwise it selects
     * the row, starts the preview and increments tune_generation. When EPG is disabled for the
     * channel, the running EPG job is cancelled and the panel shows only the name. Otherwise a
     * cached programme is shown at once and copied into the adapter, and the previous EPG job is
     * cancelled before a TunedEpgTask tagged with the new generation replaces it.
     */
    public final void setCurrentChannel(Channel channel, boolean force) {
        if (!force) {
            Channel previous = this.current;
            if (Checks.same(previous != null ? previous.id : null, channel.id)) {
                return;
            }
        }
        this.current = channel;
        channelAdapter.select(channel.id);
        startPreview(channel);
        int generation = ++tune_generation;
        if (categoryPrefs.isEpgDisabled(channel)) {
            CancellableTask job = this.epg_job;
            if (job != null) {
                job.cancel(null);
            }
            updateTunedInfo(channel, null, null);
            return;
        }
        String id = channel.id;
        EpgEntry cached = epgCache.get(id);
        if (cached != null) {
            channelAdapter.putEpg(id, cached);
            updateTunedInfo(channel, cached, null);
        }
        updateTunedInfo(channel, epgCache.get(id), null);
        CancellableTask job = this.epg_job;
        if (job != null) {
            job.cancel(null);
        }
        this.epg_job = Jobs.launch(Support.scope(this), null, new TunedEpgTask(generation, null, channel, this), 3);
    }

    /**
     * Virtual ids have fixed titles. Real ids use the title of the matching CategoryItem, with "TV
     * em direto" when no item matches or its title is null. "__guide__" has no case here and falls
     * through to that search.
     */
    public final String currentCategoryTitle() {
        String categoryId = this.current_cat;
        switch (categoryId) {
            case "__favourites__":
                return "Favoritos";
            case "__catchup__":
                return "Rever TV";
            case "":
                return "Todos os canais";
            default:
                break;
        }
        ZapperChannel category = null;
        for (Object item : cats_items) {
            if (Checks.same(((ZapperChannel) item).id, this.current_cat)) {
                category = (ZapperChannel) item;
                break;
            }
        }
        String title;
        if (category == null || (title = category.name) == null) {
            title = "TV em direto";
        }
        return title;
    }

    /**
     * Fills the tuned panel from the now and next programmes. A missing name view means the layout
     * has no panel, so nothing is changed; each other view is optional. With EPG disabled every
     * text is cleared, and with EPG on but no current programme the now line reads "Sem
     * informação". The progress bar runs from 0 to 100 and is set INVISIBLE rather than GONE when
     * there is no data, so it keeps its space in the layout.
     */
    public final void updateTunedInfo(Channel channel, EpgEntry now, EpgEntry next) {
        TextView nameView = (TextView) findViewById(R.id.tuned_name);
        if (nameView == null) {
            return;
        }
        nameView.setText(channel.name);
        boolean epgDisabled = categoryPrefs.isEpgDisabled(channel);
        TextView slotView = (TextView) findViewById(R.id.tuned_slot);
        if (slotView != null) {
            String slot;
            if (!epgDisabled) {
                slot = now != null ? now.timeRange() : null;
                if (slot == null) {
                    slot = "";
                }
            } else {
                slot = "";
            }
            slotView.setText(slot);
        }
        TextView nowView = (TextView) findViewById(R.id.tuned_now);
        if (nowView != null) {
            nowView.setText(epgDisabled ? "" : now != null ? now.title : "Sem informa\u00e7\u00e3o");
        }
        TextView plotView = (TextView) findViewById(R.id.tuned_plot);
        if (plotView != null) {
            String plot;
            if (!epgDisabled) {
                plot = now != null ? now.description : null;
                if (plot == null) {
                    plot = "";
                }
            } else {
                plot = "";
            }
            plotView.setText(plot);
        }
        TextView nextView = (TextView) findViewById(R.id.tuned_next);
        if (nextView != null) {
            String nextText = "";
            if (!epgDisabled && next != null) {
                nextText = "A seguir  " + next.timeRange() + "  " + next.title;
            }
            nextView.setText(nextText);
        }
        ProgressBar progress = (ProgressBar) findViewById(R.id.tuned_progress);
        if (progress != null) {
            progress.setMax(100);
            progress.setProgress(epgDisabled || now == null ? 0 : now.progressPercent());
            progress.setVisibility(epgDisabled || now == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Cancels the preview job and resets preview_id, so the next startPreview does not treat any
     * channel as already playing. last_stop_ms changes only when the player held media, so
     * clearing an idle player adds no delay to playChannel.
     */
    public final void clearPreviewState() {
        CancellableTask job = this.preview_job;
        if (job != null) {
            job.cancel(null);
        }
        this.preview_job = null;
        preview_id = "";
        Player player = this.player;
        if (player != null) {
            if (player.getMediaItemCount() > 0) {
                last_stop_ms = SystemClock.elapsedRealtime();
            }
            player.stop();
            player.clearMediaItems();
        }
    }

    /**
     * A null parse (empty or not a number) only clears the entry. Otherwise the entry is cleared
     * first while the parsed value is kept, and the number is looked up in visible and then in
     * allowedLiveChannels. A match in another category is stored in pending_tune_id and that
     * category is selected with channel focus. A match in the current category is tuned directly,
     * and no match shows "Canal N indisponível".
     */
    public final void commitNumericInput() {
        Integer number = NumberText.toIntOrNull(numeric_input);
        if (number != null) {
            int value = number;
            clearNumericInput();
            Channel channel = findChannelByNumber(value, visible);
            if (channel != null) {
                tuneToChannel(channel);
                return;
            }
            Channel other = findChannelByNumber(value, allowedLiveChannels());
            if (other == null) {
                Toast.makeText(this, "Canal " + value + " indispon\u00edvel", Toast.LENGTH_SHORT).show();
                return;
            }
            String categoryId = other.categoryId;
            if (Checks.same(categoryId, this.current_cat)) {
                tuneToChannel(other);
                return;
            }
            pending_tune_id = other.id;
            selectCategory(categoryId, true);
            return;
        }
        clearNumericInput();
    }

    /**
     * Intercepts key-downs before the views see them, except while an EditText has focus, so
     * digits typed into search are left alone. The first press (repeat 0) of a top-row or numpad
     * digit is added to the entry, and the overlay shows the digits and any matching channel name.
     * The tick is then posted at once, the 900 ms timeout rescheduled and the event consumed.
     * While an entry exists, Back, forward-delete and Delete clear it, Enter and D-pad centre
     * commit it, and the arrow keys clear it but still pass the key on.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && !(getCurrentFocus() instanceof EditText)) {
            digits:
            {
                if (event.getRepeatCount() == 0) {
                    int keyCode = event.getKeyCode();
                    int base = KeyEvent.KEYCODE_0;
                    // Top-row keys subtract KEYCODE_0 and numpad keys subtract KEYCODE_NUMPAD_0,
                    // so both give 0 to 9; any other key leaves the labelled block.
                    if (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9) {
                        base = KeyEvent.KEYCODE_NUMPAD_0;
                        if (keyCode < KeyEvent.KEYCODE_NUMPAD_0 || keyCode > KeyEvent.KEYCODE_NUMPAD_9) {
                            break digits;
                        }
                    }
                    int digit = keyCode - base;
                    // A sixth digit starts a fresh entry, so "12345" followed by 6 gives "6", not
                    // "123456".
                    if (numeric_input.length() >= 5) {
                        numeric_input = "";
                    }
                    numeric_input = numeric_input + digit;
                    last_key_time = SystemClock.elapsedRealtime();
                    Handler handler = numeric_handler;
                    LiveRunnable timeout = numeric_timeout;
                    // Removing both callbacks before posting again means each digit restarts the
                    // timing instead of queuing extra runnables.
                    handler.removeCallbacks(timeout);
                    TickRunnable tick = numeric_tune;
                    handler.removeCallbacks(tick);
                    Channel match = null;
                    for (Object item : visible) {
                        int channelNumber = ((Channel) item).number;
                        // Compares the decimal text of the channel number with the typed text, so
                        // leading zeros never match: "07" does not find channel 7. Channels
                        // numbered 0 or below are skipped.
                        if (channelNumber > 0 && Checks.same(String.valueOf(channelNumber), numeric_input)) {
                            match = (Channel) item;
                            break;
                        }
                    }
                    if (match == null) {
                        for (Object item : allowedLiveChannels()) {
                            int channelNumber = ((Channel) item).number;
                            if (channelNumber > 0 && Checks.same(String.valueOf(channelNumber), numeric_input)) {
                                match = (Channel) item;
                                break;
                            }
                        }
                    }
                    View overlay = findViewById(R.id.numeric_tune);
                    if (overlay != null) {
                        overlay.setVisibility(View.VISIBLE);
                    }
                    TextView numberView = (TextView) findViewById(R.id.numeric_number);
                    if (numberView != null) {
                        numberView.setText(numeric_input);
                    }
                    TextView nameView = (TextView) findViewById(R.id.numeric_name);
                    if (nameView != null) {
                        String name;
                        if (match == null || (name = match.name) == null) {
                            name = "Introduzir n\u00famero do canal";
                        }
                        nameView.setText(name);
                    }
                    ProgressBar progress = (ProgressBar) findViewById(R.id.numeric_progress);
                    if (progress != null) {
                        // The progress bar is refilled to 100 on every digit.
                        progress.setProgress(100);
                    }
                    handler.post(tick);
                    handler.postDelayed(timeout, 900L);
                    return true;
                }
            }
            if (numeric_input.length() > 0) {
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                    clearNumericInput();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    commitNumericInput();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    clearNumericInput();
                    return true;
                }
                // The arrow keys clear the entry and then break out, so the super call still moves
                // focus; centre commits and consumes the key.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        clearNumericInput();
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        commitNumericInput();
                        return true;
                    default:
                        break;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Adding a favourite requires a non-empty categoryName; any other case takes the remove
     * branch. All rows are notified with the "favourite" payload, and the category list is rebuilt
     * because the Favoritos entry depends on favourites. While the favourites category is open, it
     * is reloaded if the entry remains; otherwise the screen falls back to "" (all channels),
     * since the entry is gone.
     */
    public final void toggleFavourite(Channel channel, String categoryName) {
        if (channel == null) {
            return;
        }
        boolean wasFavourite = library.isFavourite(channel);
        if (!wasFavourite && categoryName != null && categoryName.length() != 0) {
            library.setFavouriteList(channel, categoryName);
        } else {
            library.removeFavourite(channel);
        }
        Toast.makeText(this, !wasFavourite ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show();
        ChannelListAdapter adapter = channelAdapter;
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "favourite");
        ItemListBuilder categories = buildCategoryList();
        if (Checks.same(current_cat, "__favourites__")) {
            boolean hasFavourites = false;
            ListIterator iterator = categories.listIterator(0);
            while (iterator.hasNext()) {
                if (Checks.same(((ZapperChannel) iterator.next()).id, "__favourites__")) {
                    hasFavourites = true;
                    break;
                }
            }
            if (hasFavourites) {
                categoryAdapter.submitList(categories, new LiveRunnable(this, 1));
                selectCategory("__favourites__", false);
                return;
            }
            categoryAdapter.submitList(categories, null);
            selectCategory("", false);
        } else {
            categoryAdapter.submitList(categories, new LiveRunnable(this, 2));
        }
    }

    // Id of the current category when it is locked and was unlocked with the PIN, else ""
    public final String unlockedCategoryId() {
        // With unlocked_cat "12", current_cat "12" and the lock still set, this returns "12". If
        // current_cat is "" or the lock has since been removed, it returns "". It never returns
        // null.
        String unlocked = this.unlocked_cat;
        if (!BlankText.isBlank(unlocked) && Checks.same(unlocked, current_cat)) {
            if (!categoryLocks.isCategoryLocked(ContentKind.LIVE, unlocked)) {
                unlocked = null;
            }
        } else {
            unlocked = null;
        }
        return unlocked == null ? "" : unlocked;
    }

    /**
     * Back first closes an open drawer. On TV, when focus is outside the navigation rail, it moves
     * focus to the Live rail item instead of leaving. Only otherwise does the default back
     * handling run.
     */
    @Override
    public final void onBackPressed() {
        if (drawer_open) {
            closeDrawer(true);
            return;
        }
        if (isTv && findViewById(R.id.nav_rail).findFocus() == null) {
            findViewById(R.id.rail_live).requestFocus();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Order matters here. isTv must be set before setContentView, because the layout choice and
     * isDrawerLayout depend on it. UiUtils.surfaceColor is set before updateSortIcon reads it, and
     * the EpgCache is loaded before it is given to the ChannelAdapter. loadChannels runs last,
     * once the adapters and views exist.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        AppLog.INSTANCE.log("live screen created restored=" + (bundle != null));
        super.onCreate(bundle);
        isTv = UserAgents.isTvDevice(this);
        setContentView(isTv ? R.layout.activity_live_tv
                : isDrawerLayout() ? R.layout.activity_live_sidebar : R.layout.activity_live);
        prefs = new Prefs(this);
        prefs_version = prefs.themeVersion();
        this.tuned_box = findViewById(R.id.live_preview_box);
        preview_view = (PlayerView) findViewById(R.id.live_preview);
        library = new LocalLibrary(this);
        categoryLocks = new CategoryLocks(this, prefs.username());
        categoryPrefs = new CategoryPrefs(this, prefs.username());
        EpgCache cache = new EpgCache(this, prefs.username());
        cache.load();
        epgCache = cache;
        UserAgents.surfaceColor = prefs.surfaceColor();
        String serverUrl = prefs.serverUrl();
        String username = prefs.username();
        String password = prefs.password();
        CatalogCache store = new CatalogCache(this, prefs.username());
        String userAgent = UserAgents.userAgent(this, AppConfig.brandName);
        api = new XtreamApi(serverUrl, username, password, store, userAgent);
        findViewById(R.id.root).setBackgroundColor(prefs.backgroundColor());
        findViewById(R.id.live_header).setBackgroundColor(prefs.backgroundColor());
        ((TextView) findViewById(R.id.live_title)).setText("TV em direto");
        ImageView refreshButton = (ImageView) findViewById(R.id.header_refresh);
        if (refreshButton != null) {
            refreshButton.setImageTintList(ColorStateList.valueOf(UserAgents.iconTint(prefs.backgroundColor())));
            refreshButton.setOnClickListener(new HeaderClickListener(this, refreshButton));
        }
        ImageView sortButton = (ImageView) findViewById(R.id.header_sort);
        if (sortButton != null) {
            sortButton.setVisibility(View.VISIBLE);
            sortButton.setOnClickListener(new LiveClickListener(this, 1));
        }
        updateSortIcon();
        if (isTv) {
            // On TV both header buttons get a HeaderKeyListener.
            for (Number id : (List<Number>) ListFactory.of(new Integer[]{R.id.header_sort, R.id.header_refresh})) {
                View headerButton = findViewById(id.intValue());
                if (headerButton != null) {
                    headerButton.setOnKeyListener(new HeaderKeyListener(this, 2));
                }
            }
        }
        if (!isTv) {
            View bottomNav = findViewById(R.id.live_bottom_nav);
            if (bottomNav != null) {
                bottomNav.setBackgroundColor(prefs.backgroundColor());
            }
            ImageView appLogo = (ImageView) findViewById(R.id.app_logo);
            if (appLogo != null) {
                appLogo.setVisibility(isDrawerLayout() ? View.GONE : View.VISIBLE);
                appLogo.setImageResource(R.drawable.brand_logo);
            }
            if (isDrawerLayout()) {
                ImageView drawerLogo = (ImageView) findViewById(R.id.drawer_logo);
                if (drawerLogo != null) {
                    drawerLogo.setImageResource(R.drawable.brand_logo);
                    String brandName = AppConfig.brandName;
                    drawerLogo.setContentDescription(BlankText.isBlank(brandName) ? "Player" : brandName);
                    drawerLogo.setOnClickListener(new LiveClickListener(this, 2));
                }
                TextView drawerName = (TextView) findViewById(R.id.drawer_name);
                if (drawerName != null) {
                    drawerName.setText(Prefs.appName());
                }
                View scrim = findViewById(R.id.drawer_scrim);
                if (scrim != null) {
                    scrim.setOnClickListener(new LiveClickListener(this, 3));
                }
            }
            // Same luma test as updateSortIcon: backgrounds scoring over 150 get black search and
            // settings icons, darker ones white.
            int background = prefs.backgroundColor();
            double red = Color.red(background) * 0.299;
            double green = Color.green(background) * 0.587 + red;
            ColorStateList iconTint = ColorStateList.valueOf(Color.blue(background) * 0.114 + green > 150.0 ? Color.BLACK : Color.WHITE);
            ImageView searchButton = (ImageView) findViewById(R.id.header_search);
            if (searchButton != null) {
                searchButton.setImageTintList(iconTint);
                searchButton.setOnClickListener(new HeaderClickListener(searchButton, this));
            }
            EditText searchInput = (EditText) findViewById(R.id.live_search);
            if (searchInput != null) {
                Ref.BooleanRef state = new Ref.BooleanRef();
                searchInput.post(new IndexedRunnable(19, state));
                SearchSubmit submit = new SearchSubmit(this, searchInput, 1);
                searchInput.setOnFocusChangeListener(new FocusChangeHandler(state, submit, 1));
                searchInput.setOnEditorActionListener(new SearchActionListener(0, submit));
            }
            ImageView settingsButton = (ImageView) findViewById(R.id.header_settings);
            if (settingsButton != null) {
                settingsButton.setImageTintList(iconTint);
                settingsButton.setOnClickListener(new LiveClickListener(this, 0));
            }
        }
        loading = (ProgressBar) findViewById(R.id.live_loading);
        empty = (TextView) findViewById(R.id.live_empty);
        categoriesView = (RecyclerView) findViewById(R.id.category_list);
        channelsView = (RecyclerView) findViewById(R.id.channel_list);
        UserAgents.tintProgress(loading, prefs.accentColor());
        int accent = prefs.accentColor();
        int surface = prefs.surfaceColor();
        categoryAdapter = new LiveCategoryAdapter(accent, surface, new LiveCallback(this, 1), new LiveCallback(this, 2),
                new LiveAction(this, 0), new LiveCallback(this, 3));
        int channelAccent = prefs.accentColor();
        int channelSurface = prefs.surfaceColor();
        channelAdapter = new ChannelListAdapter(channelAccent, channelSurface, epgCache, new LiveCallback(this, 4),
                new LiveCallback(this, 5), new LiveCallback(this, 6), new LiveCallback(this, 7),
                new LiveCallback(this, 8), new LiveAction(this, 1));
        // 1 = vertical, 0 = horizontal
        categoriesView.setLayoutManager(new LinearLayoutManager(this, isTv ? 1 : 0, false));
        categoriesView.setAdapter(categoryAdapter);
        categoriesView.setItemAnimator(null);
        // The channel list is always vertical; only the category list switches orientation between
        // TV and other devices.
        channelsView.setLayoutManager(new LinearLayoutManager(this, 1, false));
        channelsView.setAdapter(channelAdapter);
        channelsView.setItemAnimator(null);
        channelsView.setHasFixedSize(true);
        channelsView.addOnScrollListener(new ChannelScrollListener(1, this));
        if (isTv) {
            findViewById(R.id.nav_rail).setBackgroundColor(prefs.surfaceColor());
            ((ImageView) findViewById(R.id.app_logo)).setImageResource(R.drawable.brand_logo);
            ((TextView) findViewById(R.id.app_name)).setText(Prefs.appName());
            Iterable railViews = ListFactory.of(new View[]{findViewById(R.id.rail_home),
                    findViewById(R.id.rail_live), findViewById(R.id.rail_movies),
                    findViewById(R.id.rail_series), findViewById(R.id.rail_favourites),
                    findViewById(R.id.rail_recent), findViewById(R.id.rail_search),
                    findViewById(R.id.rail_settings)});
            List icons = ListFactory.of(new Integer[]{R.drawable.ic_home, R.drawable.ic_tv, R.drawable.ic_movie,
                    R.drawable.ic_series, R.drawable.ic_star, R.drawable.ic_history, R.drawable.ic_search,
                    R.drawable.ic_settings});
            List labels = ListFactory.of(new Integer[]{R.string.home, R.string.live, R.string.movies, R.string.series,
                    R.string.favourites, R.string.recent, R.string.search, R.string.settings});
            List actions = ListFactory.of(new NavAction[]{new LiveAction(this, 3), new LiveAction(this, 4),
                    new LiveAction(this, 5), new LiveAction(this, 6), new LiveAction(this, 7),
                    new LiveAction(this, 8), new LiveAction(this, 9), new LiveAction(this, 10)});
            // Rail entries are styled by position, and index 1, Live, is the selected one. The
            // icons, labels and actions lists must stay in the same order as railViews, because
            // all three are read with the same index.
            int index = 0;
            for (Object item : railViews) {
                View railItem = (View) item;
                boolean selected = index == 1;
                railItem.setBackground(getDrawable(R.drawable.nav_tv_item));
                railItem.setSelected(selected);
                ImageView icon = (ImageView) railItem.findViewById(R.id.nav_icon);
                icon.setImageResource(((Number) icons.get(index)).intValue());
                int iconColor;
                if (selected) {
                    int accentColor = prefs.accentColor();
                    double white = UserAgents.luminance(Color.WHITE);
                    double other = UserAgents.luminance(accentColor);
                    // white when its contrast ratio with the accent is at least 3
                    iconColor = (Math.max(white, other) + 0.05) / (Math.min(white, other) + 0.05) >= 3.0 ? Color.WHITE : Color.BLACK;
                } else {
                    // Unselected rail items take readableColor of the surface colour; the selected
                    // one is chosen against the accent colour instead.
                    iconColor = UserAgents.readableColor(prefs.surfaceColor());
                }
                icon.setImageTintList(ColorStateList.valueOf(iconColor));
                TextView label = (TextView) railItem.findViewById(R.id.nav_label);
                label.setText(((Number) labels.get(index)).intValue());
                int labelColor;
                if (selected) {
                    int accentColor = prefs.accentColor();
                    double white = UserAgents.luminance(Color.WHITE);
                    double other = UserAgents.luminance(accentColor);
                    labelColor = (Math.max(white, other) + 0.05) / (Math.min(white, other) + 0.05) >= 3.0 ? Color.WHITE : Color.BLACK;
                } else {
                    labelColor = UserAgents.readableColor(prefs.surfaceColor());
                }
                label.setTextColor(labelColor);
                railItem.setContentDescription(getString(((Number) labels.get(index)).intValue()));
                railItem.setOnClickListener(new RailClickListener(actions, index, 0));
                railItem.setOnFocusChangeListener(new FocusEffectListener(3));
                index++;
            }
            // Only the first six rail ids go to NavSetup.arrange. Search and settings are added
            // after the arranged views, so they stay at the end of the focus chain.
            List railIds = ListFactory.of(new Integer[]{R.id.rail_home, R.id.rail_live, R.id.rail_movies,
                    R.id.rail_series, R.id.rail_favourites, R.id.rail_recent});
            NavStyle style = NavStyle.RAIL;
            ArrayList railItems = new ArrayList<>(SizeHints.sizeOf(railIds));
            Iterator iterator = railIds.iterator();
            while (iterator.hasNext()) {
                railItems.add(findViewById(((Number) iterator.next()).intValue()));
            }
            NavLayout layout = NavLayouts.load(this, prefs.username());
            List layoutItems = layout != null ? layout.items : null;
            List navItems = layoutItems == null ? NoItems.INSTANCE : layoutItems;
            Iterable arranged = NavSetup.arrange(this, style, railItems, navItems, R.layout.nav_item_tv,
                    UserAgents.readableColor(prefs.surfaceColor()), getDrawable(R.drawable.nav_tv_item),
                    new LiveCallback(this, 10));
            for (View view : (Iterable<View>) arranged) {
                view.setOnFocusChangeListener(new FocusEffectListener(4));
            }
            ArrayList arrangedIds = new ArrayList<>(SizeHints.sizeOf(arranged));
            for (View view : (Iterable<View>) arranged) {
                arrangedIds.add(Integer.valueOf(view.getId()));
            }
            ArrayList focusOrder = Lists.plus(Lists.plus(railIds, arrangedIds),
                    ListFactory.of(new Integer[]{R.id.rail_search, R.id.rail_settings}));
            // chain the rail's up/down focus in display order
            int position = 0;
            // Up and down are clamped at the ends of the list. With the order [home, live, …,
            // settings], home's up points to itself and settings' down points to itself, while
            // every item in between links to its two neighbours.
            for (Object item : focusOrder) {
                int nextPosition = position + 1;
                View view = findViewById(((Number) item).intValue());
                int up = position - 1;
                if (up < 0) {
                    up = 0;
                }
                view.setNextFocusUpId(((Number) focusOrder.get(up)).intValue());
                int down = ListFactory.lastIndex(focusOrder);
                if (nextPosition <= down) {
                    down = nextPosition;
                }
                view.setNextFocusDownId(((Number) focusOrder.get(down)).intValue());
                position = nextPosition;
            }
        } else {
            // Phone and drawer layouts use the same index-matched lists. Index 1 (live) is
            // selected and tinted against UiUtils.surfaceColor, and the others use readableColor
            // of the background.
            int background = prefs.backgroundColor();
            List navViews = ListFactory.of(new View[]{findViewById(R.id.live_nav_home),
                    findViewById(R.id.live_nav_live), findViewById(R.id.live_nav_movies),
                    findViewById(R.id.live_nav_series), findViewById(R.id.live_nav_favourites),
                    findViewById(R.id.live_nav_recent)});
            List icons = ListFactory.of(new Integer[]{R.drawable.ic_home, R.drawable.ic_tv, R.drawable.ic_movie,
                    R.drawable.ic_series, R.drawable.ic_star, R.drawable.ic_history});
            List labels = ListFactory.of(new Integer[]{R.string.home, R.string.live, R.string.movies, R.string.series,
                    R.string.favourites, R.string.recent});
            List destinations = ListFactory.of(new String[]{"home", "live", "movies", "series", "favourites", "recent"});
            Iterator iterator = navViews.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                View navItem = (View) iterator.next();
                ImageView icon = (ImageView) navItem.findViewById(R.id.nav_icon);
                icon.setImageResource(((Number) icons.get(index)).intValue());
                int iconColor;
                if (index == 1) {
                    prefs.accentColor();
                    int color = UserAgents.surfaceColor;
                    int red = Color.red(color);
                    int green = Color.green(color);
                    iconColor = Color.blue(color) * 0.114 + (green * 0.587 + red * 0.299) > 150.0 ? Color.BLACK : Color.WHITE;
                } else {
                    iconColor = UserAgents.readableColor(background);
                }
                icon.setImageTintList(ColorStateList.valueOf(iconColor));
                TextView label = (TextView) navItem.findViewById(R.id.nav_label);
                label.setText(((Number) labels.get(index)).intValue());
                int labelColor;
                if (index == 1) {
                    prefs.accentColor();
                    int color = UserAgents.surfaceColor;
                    double red = Color.red(color) * 0.299;
                    double green = Color.green(color) * 0.587 + red;
                    labelColor = Color.blue(color) * 0.114 + green > 150.0 ? Color.BLACK : Color.WHITE;
                } else {
                    labelColor = UserAgents.readableColor(background);
                }
                label.setTextColor(labelColor);
                navItem.setContentDescription(getString(((Number) labels.get(index)).intValue()));
                navItem.setSelected(index == 1);
                // Each item gets its index and the destinations list, so its click maps to the
                // matching destination string.
                navItem.setOnClickListener(new BottomNavClickListener(index, this, destinations));
                index++;
            }
            // NavSetup gets the side style and the drawer item layout in the drawer layout, and
            // the phone style otherwise. In the drawer layout the nav view and scrim are then
            // attached through Drawers.
            NavStyle style = isDrawerLayout() ? NavStyle.SIDE : NavStyle.PHONE;
            NavLayout layout = NavLayouts.load(this, prefs.username());
            List layoutItems = layout != null ? layout.items : null;
            NavSetup.arrange(this, style, navViews, layoutItems == null ? NoItems.INSTANCE : layoutItems,
                    isDrawerLayout() ? R.layout.nav_item_drawer : R.layout.nav_item,
                    UserAgents.readableColor(background), null, new LiveCallback(this, 9));
            if (isDrawerLayout()) {
                View nav = findViewById(R.id.live_bottom_nav);
                View scrim = findViewById(R.id.drawer_scrim);
                Drawers.attach(nav, scrim);
            }
        }
        loadChannels();
    }

    /**
     * Remote shortcuts that apply only on TV. Play/pause opens the full player for the current
     * channel and is consumed even when no channel is current. The red key opens the action menu
     * anchored on the refresh button, once per press, and Guide opens the guide. Other keys, and
     * every key on non-TV devices, fall through.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean tv = isTv;
        if (tv && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            Channel current = this.current;
            if (current != null) {
                playChannel(current);
            }
            return true;
        }
        if (tv && keyCode == KeyEvent.KEYCODE_PROG_RED && event != null && event.getRepeatCount() == 0) {
            Helpers.showActionMenu(this, findViewById(R.id.header_refresh), new LiveAction(this, 2));
            return true;
        }
        if (isTv && keyCode == KeyEvent.KEYCODE_GUIDE) {
            openGuideForCurrent();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops work that should not outlive the visible screen: the resume job, the preview (which
     * records last_stop_ms if media was loaded) and any numeric entry.
     */
    @Override
    public final void onPause() {
        CancellableTask job = this.resume_job;
        if (job != null) {
            job.cancel(null);
        }
        this.resume_job = null;
        clearPreviewState();
        clearNumericInput();
        super.onPause();
    }

    /**
     * A changed theme version recreates the activity before anything else runs. After that,
     * ResumeTask is relaunched and the preview box follows isPreviewEnabled. The ApiClient is
     * rebuilt from the current settings, and once channels are loaded the category list is rebuilt
     * and the current category reloaded.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Prefs prefs = this.prefs;
        // Theme settings changed while away
        if (prefs != null && prefs.themeVersion() != prefs_version) {
            recreate();
            return;
        }
        CancellableTask job = this.resume_job;
        if (job != null) {
            job.cancel(null);
        }
        this.resume_job = Jobs.launch(Support.scope(this), null, new ResumeTask(this, null), 3);
        View previewBox = this.tuned_box;
        if (previewBox != null) {
            if (!isPreviewEnabled()) {
                clearPreviewState();
                previewBox.setVisibility(View.GONE);
            } else {
                previewBox.setVisibility(View.VISIBLE);
                Channel current = this.current;
                if (current != null) {
                    startPreview(current);
                }
            }
        }
        if (this.prefs != null && !BlankText.isBlank(this.prefs.serverUrl())) {
            String serverUrl = this.prefs.serverUrl();
            String username = this.prefs.username();
            String password = this.prefs.password();
            CatalogCache store = new CatalogCache(this, this.prefs.username());
            String userAgent = UserAgents.userAgent(this, AppConfig.brandName);
            api = new XtreamApi(serverUrl, username, password, store, userAgent);
        }
        if (categoryAdapter != null && !live_all.isEmpty()) {
            ItemListBuilder categories = buildCategoryList();
            categoryAdapter.submitList(categories, null);
            String categoryId;
            // A real category that is locked and was not unlocked with the PIN falls back to ""
            // (all channels). For example, current "7" locked with unlocked_cat "" reloads "".
            // Blank and virtual ids are kept.
            if (!BlankText.isBlank(current_cat) && !SPECIAL_CATEGORIES.contains(current_cat)) {
                if (categoryLocks.isCategoryLocked(ContentKind.LIVE, current_cat) && !Checks.same(unlocked_cat, current_cat)) {
                    categoryId = "";
                } else {
                    categoryId = current_cat;
                }
            } else {
                categoryId = current_cat;
            }
            // unlocked_cat is cleared only when that fallback took place.
            if (!Checks.same(categoryId, current_cat)) {
                unlocked_cat = "";
            }
            loadCategory(categoryId, false);
        }
    }

    /**
     * Every list and the map start as shared empty instances and every id as "", so methods can
     * run before any data arrives without null checks. The numeric handler is bound to the main
     * looper, so its runnables run on the UI thread.
     */
    public LiveActivity() {
        List emptyList = NoItems.INSTANCE;
        cats_items = emptyList;
        live_cats = emptyList;
        live_all = emptyList;
        by_cat = NoEntries.INSTANCE;
        visible = emptyList;
        pending_tune_id = "";
        numeric_input = "";
        numeric_handler = new Handler(Looper.getMainLooper());
        numeric_timeout = new LiveRunnable(this, 0);
        numeric_tune = new TickRunnable(10, this);
        current_cat = "";
        unlocked_cat = "";
        preview_id = "";
        epg_asked = new HashMap<>();
        focusRetryTask = new LiveRunnable(this, 3);
        concurrencyLimiter = PermitPools.create(3);
        awaiting_initial_focus = true;
    }

    /**
     * Every context this activity uses comes from NavSetup.wrapContext, applied before the base
     * class receives it.
     */
    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(NavSetup.wrapContext(context));
    }

    /**
     * The view is detached from the player before release, and the field is set to null. All
     * handler callbacks and messages are removed, so no numeric tick or timeout runs after
     * destruction.
     */
    @Override
    public final void onDestroy() {
        PlayerView previewView = this.preview_view;
        if (previewView != null) {
            previewView.setPlayer(null);
        }
        ExoPlayer player = this.player;
        if (player != null) {
            player.release();
        }
        this.player = null;
        numeric_handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
