/*
 * Exercises LiveActivity under Robolectric against one XtreamStandIn for the whole class, on a
 * 360×780 dp phone by default and as a television after tv(). Before each test, pointAtServer
 * clears CatalogCache.memory and stores the server's host and credentials. start() or launch()
 * then builds the activity, first tearing down any earlier one. Background loads are awaited with
 * waitFor, which alternates running the main looper with real sleeps until a condition holds or 8
 * s pass. Assertions read adapters, views, started intents, toasts and the request log; because
 * that log is shared by every test, request counts are compared before and after an action.
 */
package com.brivetor.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.*;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.lusoplay.player.R;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import unnamed.*;

/** LiveActivity as the app starts it, on a phone and on a TV, against the stand-in of the user's Xtream server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class LiveActivityTest {
    /**
     * Static: started once in startServer and stopped in stopServer.
     */
    static XtreamStandIn server;
    Context app;
    Prefs prefs;
    /**
     * Kept so start() can pause, stop and destroy the previous activity, and so tests can drive
     * pause and resume directly.
     */
    ActivityController<LiveActivity> controller;
    LiveActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = XtreamStandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // The memory field is static, so clearing it makes each test begin without whatever an
        // earlier test loaded.
        CatalogCache.memory.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = new Prefs(app);
        prefs.saveHost(server.baseUrl);
        prefs.setUsername(server.user);
        prefs.setPassword(server.password);
    }

    void tv() {
        // The leading "+" adds these qualifiers to the current ones. Setting the UiModeManager
        // mode as well means both resource selection and code that queries the service see a TV.
        RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // A TV has no touch screen: D-pad focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Each pass checks the condition first, then fails once 8 s have gone by; otherwise it
        // runs 10 ms of looper time and sleeps 20 ms of real time.
        for (long deadline = System.currentTimeMillis() + 8000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(10);
        }
        // One more idle runs work posted just as the condition became true, before the caller
        // asserts.
        idle(10);
    }

    void start() {
        // A second launch within a test destroys the earlier activity first, so only the newest
        // one is resumed.
        if (controller != null) controller.pause().stop().destroy();
        activity = (controller = Robolectric.buildActivity(LiveActivity.class).setup()).get();
    }

    void launch() throws Exception {
        start();
        // The load is counted as done once the channel list has any row.
        waitFor(() -> activity.channelAdapter.getItemCount() > 0);
        idle(400); // the list settles; on TV the current row takes focus
    }

    void lock(String id) {
        // Stored for server.user's account; the tests' server user is "demo", as the URLs and
        // preference names below show.
        new CategoryLocks(app, server.user).setLockedCategories(Set.of(id), Map.of(id, ""));
    }

    static List<String> ids(List<?> list) {
        List<String> out = new ArrayList<>();
        // Channels are keyed by id and category items by name, so lists from both adapters compare
        // as plain strings.
        for (Object item : list) out.add(item instanceof Channel ? ((Channel) item).id : ((ZapperChannel) item).name);
        return out;
    }

    List<String> categories() {
        return ids(activity.categoryAdapter.getCurrentList());
    }

    List<String> channels() {
        return ids(activity.channelAdapter.getCurrentList());
    }

    View row(RecyclerView list, int position) throws Exception {
        // Scrolled again on each pass: a load that lands meanwhile may move or rebind the list.
        waitFor(() -> {
            list.scrollToPosition(position);
            // Null until RecyclerView has laid out that position.
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    View channelRow(String id) throws Exception {
        // The id must be in the current channel list.
        return row(activity.channelsView, channels().indexOf(id));
    }

    void choose(String category, List<String> shown) throws Exception {
        row(activity.categoriesView, categories().indexOf(category)).performClick();
        // Waits for exactly this list, in this order.
        waitFor(() -> channels().equals(shown));
    }

    View v(int id) {
        return activity.findViewById(id);
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    Intent started(Class<?> screen) throws Exception {
        // Peeks first so the intent is not consumed while polling, then takes it and checks its
        // target class.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static int asked(String part) throws Exception {
        // Callers compare this against a count taken earlier, because the log holds requests from
        // every test.
        return server.requests(part).size();
    }

    void press(int key) {
        // Only ACTION_DOWN is dispatched, and the tested keys react to it alone.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void loadingThenRetry() throws Exception {
        // The server refuses a wrong password: the retry text asks again when clicked.
        prefs.setPassword("wrong");
        start();
        waitFor(() -> shown(activity.empty));
        assertTrue(text(R.id.live_empty).endsWith("TENTAR NOVAMENTE"));
        // The refused request's query; counting it proves that the click sends exactly one new
        // categories request.
        String refused = "password=wrong&action=get_live_categories";
        int asked = asked(refused);
        activity.empty.performClick();
        assertTrue(shown(activity.loading));
        waitFor(() -> shown(activity.empty) && asked(refused) == asked + 1);
        prefs.setPassword(server.password);
        // The same check runs on a phone and then on a TV; launch rebuilds the activity after tv()
        // changes the configuration.
        for (boolean onTv : new boolean[]{false, true}) {
            if (onTv) tv();
            launch();
            assertFalse(shown(activity.loading));
            assertEquals(List.of("Guia TV", "Rever TV", "Todos", "Notícias", "Desporto", "Filmes e Séries", "Adultos +18"), categories());
            assertEquals(List.of("101", "102", "103", "104", "105", "109"), channels());
            assertEquals("· 6", text(R.id.channel_count));
        }
    }

    @Test
    public void categoriesAndTheLastOneBack() throws Exception {
        lock("9");
        // Hidden categories live in "category_prefs_demo" under "hidden_LIVE"; category 3 holds
        // channel 105, which disappears along with "Filmes e Séries".
        app.getSharedPreferences("category_prefs_demo", 0).edit().putStringSet("hidden_LIVE", Set.of("3")).commit();
        launch();
        // "Todos" leaves out the locked channel and the hidden category, which the list leaves out too.
        assertEquals(List.of("101", "102", "103", "104"), channels());
        assertEquals(List.of("Guia TV", "Rever TV", "Todos", "Notícias", "Desporto", "Adultos +18"), categories());
        // Position 5 is "Adultos +18", the category locked above; it stays listed and shows the
        // lock icon.
        assertTrue(shown(row(activity.categoriesView, 5).findViewById(R.id.category_lock)));
        choose("Desporto", List.of("103", "104"));
        // After a relaunch, the screen reopens on the category chosen last.
        launch();
        assertEquals("2", activity.current_cat);
        assertEquals(List.of("103", "104"), channels());
    }

    @Test
    public void focusTunesWithNowNextAndPreview() throws Exception {
        tv();
        launch();
        // On TV, focus alone tunes the channel; no click is needed.
        channelRow("103").requestFocus();
        assertEquals("103", activity.current.id);
        waitFor(() -> text(R.id.tuned_next).startsWith("A seguir"));
        assertEquals("Desporto 1", text(R.id.tuned_name));
        assertTrue(Set.of("Resumo da Jornada", "Futebol em Direto").contains(text(R.id.tuned_now)));
        assertTrue(text(R.id.tuned_slot).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d") && !text(R.id.tuned_plot).isEmpty());
        assertTrue(shown(v(R.id.tuned_progress)));
        waitFor(() -> Set.of("Norte em Direto", "Sul em Direto").contains(text(channelRow("102"), R.id.channel_epg)));
        // A channel the server has no programme for shows the fallback text.
        assertEquals("Sem informação EPG", text(channelRow("104"), R.id.channel_epg));
        // The muted preview asks the stand-in for the stream after its delay.
        idle(1600);
        waitFor(() -> asked("/live/demo/demo123/103.ts") > 0);
        // The preview plays muted.
        assertEquals(0f, activity.player.getVolume(), 0f);
    }

    @Test
    public void lowLatencyPreviewKeepsCloserToLive() throws Exception {
        prefs.preferences.edit().putBoolean("low_latency", true).commit();
        tv();
        launch();
        channelRow("103").requestFocus();
        idle(1600);
        waitFor(() -> activity.player != null && activity.player.getCurrentMediaItem() != null);
        // Under the 12 s that the TV layout keeps without it.
        assertEquals(4_000, activity.player.getCurrentMediaItem().liveConfiguration.targetOffsetMs);
    }

    @Test
    public void numericTuning() throws Exception {
        tv();
        launch();
        choose("Notícias", List.of("101", "102"));
        // Number 5 is found across the whole line, not just the chosen category: channel 105
        // belongs to category 3, which becomes current once the overlay closes after 1 s.
        press(KeyEvent.KEYCODE_5);
        assertTrue(shown(v(R.id.numeric_tune)));
        assertEquals("5 Cinema Clássico", text(R.id.numeric_number) + " " + text(R.id.numeric_name));
        idle(1000);
        waitFor(() -> activity.current != null && activity.current.id.equals("105"));
        assertEquals("3", activity.current_cat);
        assertFalse(shown(v(R.id.numeric_tune)));
        // Two digits make 42, which matches no channel, so only a toast follows.
        press(KeyEvent.KEYCODE_4);
        press(KeyEvent.KEYCODE_2);
        idle(1000);
        assertEquals("Canal 42 indisponível", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longClickTogglesFavourite() throws Exception {
        launch();
        assertTrue(channelRow("102").performLongClick());
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast());
        waitFor(() -> categories().indexOf("Favoritos") == 3);
        assertTrue(shown(channelRow("102").findViewById(R.id.channel_fav)));
        channelRow("102").performLongClick();
        assertEquals("Removido dos favoritos", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !categories().contains("Favoritos"));
        assertFalse(shown(channelRow("102").findViewById(R.id.channel_fav)));
    }

    @Test
    public void clickOrPlayKeyOpensThePlayer() throws Exception {
        // After 103 is opened, 101 moves to the previous slot.
        prefs.setLastChannelId("101");
        launch();
        channelRow("103").performClick();
        Intent intent = started(PlayerActivity.class);
        assertEquals(server.baseUrl + "/live/demo/demo123/103.ts", intent.getStringExtra("url"));
        assertEquals("Desporto 1 103 LIVE  7", intent.getStringExtra("title") + " " + intent.getStringExtra("streamId") + " "
                + intent.getStringExtra("kind") + " " + intent.getStringExtra("icon") + " " + intent.getIntExtra("archiveDays", 0));
        // The player receives the visible list through a ChannelContexts token.
        assertEquals(activity.visible, ChannelContexts.get(intent.getStringExtra("channelContextToken")));
        assertEquals("103 101", prefs.lastChannelId() + " " + prefs.previousChannelId());
        assertEquals("103", ((Channel) new LocalLibrary(app).getHistory().get(0)).id);
        tv();
        launch();
        // On TV the play/pause key opens the player on 103, the channel opened before.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("103", started(PlayerActivity.class).getStringExtra("streamId"));
    }

    static Channel channel(String id, String category, int archiveDays, int number) {
        // "m" is the only movie, which lets the favourites check drop a non-live item.
        return new Channel(id, id, "", id.equals("m") ? ContentKind.MOVIE : ContentKind.LIVE, "ts", archiveDays, 0L, category, number);
    }

    @Test
    public void findChannelByNumberRules() {
        List<Channel> numbered = List.of(channel("x", "", 0, 5), channel("y", "", 0, 7));
        List<Channel> plain = List.of(channel("a", "", 0, 0), channel("b", "", 0, 0));
        // An exact number wins; the position counts only when no channel is numbered; 0 only as a number.
        assertEquals("y", LiveActivity.findChannelByNumber(7, numbered).id);
        assertNull(LiveActivity.findChannelByNumber(1, numbered));
        // Without numbers, positions count from 1: 2 picks "b", and 3 is past the end.
        assertEquals("b", LiveActivity.findChannelByNumber(2, plain).id);
        assertNull(LiveActivity.findChannelByNumber(3, plain));
        assertEquals("a", LiveActivity.findChannelByNumber(0, plain).id);
    }

    @Test
    public void channelsForCategoryRules() {
        // The refused login leaves the activity without a catalogue, and the fields set below
        // supply the channels directly.
        prefs.setPassword("wrong");
        start();
        lock("2");
        app.getSharedPreferences("category_prefs_demo", 0).edit().putStringSet("hidden_LIVE", Set.of("3"))
                .putStringSet("no_epg_LIVE", Set.of("5")).commit();
        Channel a = channel("a", "1", 2, 0), b = channel("b", "1", 0, 0), c = channel("c", "2", 5, 0);
        activity.live_all = List.of(a, b, c, channel("d", "3", 4, 0), channel("f", "5", 1, 0));
        activity.by_cat = Map.of("1", List.of(a, b), "2", List.of(c));
        for (Channel favourite : List.of(b, c, channel("m", "1", 0, 0))) activity.library.setFavouriteList(favourite, "Favoritos");
        // All: no locked channel, no hidden category. Catch-up: archive days, unlocked, with EPG.
        assertEquals(List.of("a", "b", "f"), ids(LiveActivity.channelsForCategory(activity, "")));
        assertEquals(List.of("a", "d"), ids(LiveActivity.channelsForCategory(activity, "__catchup__")));
        // Favourites: live and unlocked only. A real id is served as grouped, an unknown one empty.
        assertEquals(List.of("b"), ids(LiveActivity.channelsForCategory(activity, "__favourites__")));
        assertEquals(List.of("c"), ids(LiveActivity.channelsForCategory(activity, "2")));
        // "7" is not a key of by_cat.
        assertEquals(List.of(), LiveActivity.channelsForCategory(activity, "7"));
    }

    AlertDialog askPin() throws Exception {
        row(activity.categoriesView, categories().indexOf("Desporto")).performClick();
        idle(10);
        // A click on a locked category opens a PIN dialog instead of switching.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static EditText field(View view) {
        // Depth-first search that returns the first EditText under view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    @Test
    public void pinLockedCategory() throws Exception {
        lock("2");
        launch();
        activity.pending_tune_id = "104";
        AlertDialog dialog = askPin();
        assertEquals("Categoria protegida · Desporto", text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        // Cancelling clears both the pending tune and the current category, so their concatenation
        // is "".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals("", activity.pending_tune_id + activity.current_cat);
        dialog = askPin();
        field(dialog.getWindow().getDecorView()).setText("0000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "0000" is accepted: category 2 opens and is recorded as unlocked.
        waitFor(() -> channels().equals(List.of("103", "104")));
        assertEquals("2", activity.unlocked_cat);
        choose("Todos", List.of("101", "102", "105", "109"));
        // Leaving the category locks it again, so opening Desporto asks for the PIN once more.
        assertTrue(askPin().isShowing());
    }

    @Test
    public void pinRule() throws Exception {
        lock("2");
        launch();
        AlertDialog dialog = askPin();
        EditText pin = field(dialog.getWindow().getDecorView());
        // An empty PIN and a wrong PIN keep the dialog open with the matching error; "0000" closes
        // it.
        for (String[] tried : new String[][]{{"", "Introduza o PIN"}, {"1234", "PIN incorreto"}, {"0000", null}}) {
            pin.setText(tried[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(tried[1] != null, dialog.isShowing());
            if (tried[1] != null) assertEquals(tried[1], pin.getError());
        }
    }

    @Test
    public void sortChooser() throws Exception {
        prefs.preferences.edit().putInt("surface_color", Color.WHITE).commit();
        launch();
        ImageView sort = (ImageView) v(R.id.header_sort);
        assertEquals(Color.WHITE, sort.getImageTintList().getDefaultColor());
        sort.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> channels().equals(List.of("109", "105", "103", "104", "101", "102")));
        assertEquals(SortMode.NAME, prefs.sortMode("live"));
        assertEquals(Color.BLACK, sort.getImageTintList().getDefaultColor());
    }

    @Test
    public void refreshAndTheRedKeyMenu() throws Exception {
        launch();
        // The count is taken before the refresh, which must cause exactly one more streams
        // request.
        int fetched = asked("get_live_streams");
        v(R.id.header_refresh).performClick();
        assertTrue(shown(activity.loading));
        waitFor(() -> !shown(activity.loading) && asked("get_live_streams") == fetched + 1);
        assertEquals(6, activity.channelAdapter.getItemCount());
        tv();
        launch();
        press(KeyEvent.KEYCODE_PROG_RED);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The red key opens a menu; its item 2 is the guide, which opens on channel 101.
        assertEquals("Guia TV", menu.getMenu().getItem(2).getTitle());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        assertEquals("101", started(EpgActivity.class).getStringExtra("streamId"));
    }

    @Test
    public void searchButtonAndField() throws Exception {
        launch();
        v(R.id.header_search).performClick();
        Intent intent = started(MainActivity.class);
        assertEquals("search", intent.getStringExtra("mainDestination"));
        // The search button starts MainActivity on its search destination and finishes this
        // screen.
        assertTrue(intent.getBooleanExtra("openSearch", false) && activity.isFinishing());
        launch();
        EditText box = (EditText) v(R.id.live_search);
        box.setText("Desporto");
        // The IME search action forwards the typed text as searchQuery.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Desporto", started(MainActivity.class).getStringExtra("searchQuery"));
    }

    @Test
    public void navigation() throws Exception {
        // The nav layout adds a custom "Desporto+" entry for menu root "77", and the blocked MOVIE
        // kind makes the films entry start nothing.
        prefs.preferences.edit().putString("nav_layout_demo", "[{\"title\":\"Desporto+\",\"root\":\"77\"}]")
                .putStringSet("blocked_kinds_demo", Set.of("MOVIE")).commit();
        launch();
        v(R.id.live_nav_movies).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Child 6 of the bottom nav is the custom entry.
        View custom = ((ViewGroup) v(R.id.live_bottom_nav)).getChildAt(6);
        assertEquals("Desporto+", text(custom, R.id.nav_label));
        custom.performClick();
        assertEquals("77", started(CustomMenuActivity.class).getStringExtra("menu_root"));
        v(R.id.live_nav_series).performClick();
        assertEquals("series", started(MainActivity.class).getStringExtra("mainDestination"));
        // Landscape: the drawer, closed by back or the scrim.
        RuntimeEnvironment.setQualifiers("+w780dp-h360dp-land");
        launch();
        v(R.id.drawer_logo).performClick();
        assertTrue(shown(v(R.id.live_bottom_nav)));
        // Back closes the open drawer rather than finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.drawer_open || activity.isFinishing());
        v(R.id.drawer_logo).performClick();
        v(R.id.drawer_scrim).performClick();
        idle(300);
        assertFalse(shown(v(R.id.live_bottom_nav)));
        // TV: back goes to the rail, whose entries open their screens.
        tv();
        launch();
        activity.onBackPressed();
        // On TV, back moves focus to the rail.
        assertTrue(v(R.id.rail_live).hasFocus());
        v(R.id.rail_settings).performClick();
        started(SettingsActivity.class);
    }

    @Test
    public void guideAndCatchup() throws Exception {
        launch();
        // Category row 0, "Guia TV", opens the guide on 101 without catch-up.
        row(activity.categoriesView, 0).performClick();
        Intent guide = started(EpgActivity.class);
        assertEquals("101", guide.getStringExtra("streamId"));
        assertFalse(guide.getBooleanExtra("catchup", true));
        // "Rever TV" lists only channels with archive; a click there opens the guide in catch-up
        // mode.
        choose("Rever TV", List.of("101", "103"));
        channelRow("103").performClick();
        assertTrue(started(EpgActivity.class).getBooleanExtra("catchup", false));
        tv();
        launch();
        press(KeyEvent.KEYCODE_GUIDE);
        assertEquals("101", started(EpgActivity.class).getStringExtra("streamId"));
        // An unknown user yields no channels, so the guide key only shows a toast.
        prefs.setUsername("nobody");
        start();
        waitFor(() -> shown(activity.empty));
        press(KeyEvent.KEYCODE_GUIDE);
        assertEquals("Sem canais para mostrar no guia", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void epgUpkeep() throws Exception {
        launch();
        // Waits until 102's programme and the tuned panel are filled.
        waitFor(() -> activity.channelAdapter.epgById.get("102") != null && !text(R.id.tuned_next).isEmpty());
        // limit=1 requests for 104: scrolling 5 px asks once more, a 30 s wait adds none, and 11
        // minutes add one.
        String epg104 = "stream_id=104&limit=1";
        int asked104 = asked(epg104);
        activity.channelsView.smoothScrollBy(0, 5);
        waitFor(() -> asked(epg104) == asked104 + 1);
        activity.channelsView.smoothScrollBy(0, -5);
        idle(500);
        // While resumed, ended programmes are asked for again and the tuned channel is re-tuned.
        EpgEntry ended = new EpgEntry("Antigo", "", 1, 2, false);
        activity.channelAdapter.putEpg("101", ended);
        activity.channelAdapter.putEpg("102", ended);
        // tune_generation grows each time the tuned channel is tuned again.
        int tunes = activity.tune_generation;
        idle(30_000);
        waitFor(() -> activity.channelAdapter.epgById.get("102") != ended && activity.channelAdapter.epgById.get("101") != ended);
        assertTrue(activity.tune_generation > tunes);
        assertEquals(asked104 + 1, asked(epg104));
        idle(11 * 60_000);
        waitFor(() -> asked(epg104) == asked104 + 2);
    }

    @Test
    public void resume() throws Exception {
        launch();
        choose("Desporto", List.of("103", "104"));
        controller.pause();
        lock("2");
        // The same server under another host string, so a changed host can be detected on resume.
        String host = server.baseUrl.replace("127.0.0.1", "localhost");
        prefs.saveHost(host);
        controller.resume();
        // The current category 2 is now locked, so resuming falls back to "" and lists all
        // unlocked channels.
        waitFor(() -> channels().equals(List.of("101", "102", "105", "109")));
        assertEquals("", activity.current_cat);
        assertEquals(host, activity.api.host);
        controller.pause();
        // A changed theme_version makes resume replace the activity: the old one is destroyed and
        // the controller holds a new instance.
        prefs.preferences.edit().putInt("theme_version", 1).commit();
        controller.resume();
        idle(10);
        assertTrue(activity.isDestroyed() && controller.get() != activity);
    }

    // --- issue 20 ---

    /** Runs the action menu's "Ecrã múltiplo"; the intent it starts. */
    Intent openMultiView() throws Exception {
        new LiveAction(activity, 2).invoke(6);
        return started(MultiViewActivity.class);
    }

    static List<String> given(Intent intent) {
        // Turns the intent's token back into the list of channel ids.
        return ids(ChannelContexts.get(intent.getStringExtra("channelContextToken")));
    }

    @Test
    public void multiViewGetsTheLinesChannels() throws Exception {
        lock("2");
        // Remembered multi-view channels, which are expected to come back unchanged.
        prefs.preferences.edit().putString("multiview_channels", "101,102").commit();
        launch();
        // The locked category is left out until it is unlocked.
        assertEquals(List.of("101", "102", "105", "109"), given(openMultiView()));
        AlertDialog dialog = askPin();
        field(dialog.getWindow().getDecorView()).setText("0000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> channels().equals(List.of("103", "104")));
        Intent intent = openMultiView();
        // Once unlocked, category 2's channels are appended after the others.
        assertEquals(List.of("101", "102", "105", "109", "103", "104"), given(intent));
        // Opened from Desporto, the remembered channels of Notícias come back.
        MultiViewActivity multiView = Robolectric.buildActivity(MultiViewActivity.class, intent).setup().get();
        // Two tiles, one per remembered channel, both playing.
        waitFor(() -> multiView.getTiles().size() == 2 && multiView.getTiles().stream().allMatch(tile -> tile.player.isPlaying()));
        assertEquals("101,102", prefs.preferences.getString("multiview_channels", ""));
    }

    // --- issue 22 ---

    @Test
    public void tunedPanelKeepsTheCachedProgrammeWhenTheServerCannotBeAsked() throws Exception {
        tv();
        launch();
        channelRow("103").requestFocus();
        waitFor(() -> text(R.id.tuned_next).startsWith("A seguir"));
        String now = text(R.id.tuned_now);
        String slot = text(R.id.tuned_slot);
        // The server stops answering; the list comes back from the store.
        prefs.saveHost("http://127.0.0.1:9");
        controller.pause().resume();
        // All six channels come back even though the server no longer answers.
        waitFor(() -> channels().size() == 6);
        channelRow("104").requestFocus();
        channelRow("103").requestFocus();
        // Runs 1.5 s of looper with no condition, giving any failed EPG request time to change the
        // panel.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) idle(10);
        assertEquals(now, text(R.id.tuned_now));
        assertEquals(slot, text(R.id.tuned_slot));
    }
}
