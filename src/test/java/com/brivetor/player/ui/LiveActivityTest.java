package com.brivetor.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.lusoplay.player.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.CatalogCache;
import unnamed.CategoryLocks;
import unnamed.Channel;
import unnamed.ChannelContexts;
import unnamed.ContentKind;
import unnamed.LocalLibrary;
import unnamed.Prefs;
import unnamed.XtreamStandIn;
import unnamed.ZapperChannel;

/** LiveActivity as the app starts it, on a phone and on a TV, against the stand-in of the user's Xtream server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class LiveActivityTest {
    static XtreamStandIn server;
    Context app;
    ActivityController<LiveActivity> controller;
    LiveActivity activity;
    Prefs prefs;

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
        CatalogCache.memory.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = new Prefs(app);
        prefs.saveHost(server.baseUrl);
        prefs.setUsername(server.user);
        prefs.setPassword(server.password);
    }

    void tv() {
        RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // A TV has no touch screen: D-pad focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(10);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle(10);
    }

    LiveActivity start() {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(LiveActivity.class).setup();
        return activity = controller.get();
    }

    LiveActivity launch() {
        start();
        waitFor(() -> activity.channelAdapter.getItemCount() > 0);
        // The list settles: on TV the current row takes focus after the load.
        idle(400);
        return activity;
    }

    void lock(String id) {
        new CategoryLocks(app, server.user).setLockedCategories(Set.of(id), Map.of(id, ""));
    }

    List<String> categories() {
        List<String> out = new ArrayList<>();
        for (ZapperChannel c : activity.categoryAdapter.getCurrentList()) out.add(c.name);
        return out;
    }

    List<String> channels() {
        List<String> out = new ArrayList<>();
        for (Channel c : activity.channelAdapter.getCurrentList()) out.add(c.id);
        return out;
    }

    View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    View channelRow(String id) {
        return row(activity.channelsView, channels().indexOf(id));
    }

    void choose(String category, List<String> shown) {
        row(activity.categoriesView, categories().indexOf(category)).performClick();
        waitFor(() -> channels().equals(shown));
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    Intent started(Class<?> screen) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static int asked(String part) {
        try {
            return server.requests(part).size();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void loadingThenRetry() {
        // Wrong password: the server refuses, and the retry text asks again when clicked.
        prefs.setPassword("wrong");
        start();
        waitFor(() -> activity.empty.getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.live_empty).endsWith("TENTAR NOVAMENTE"));
        int asked = asked("password=wrong&action=get_live_categories");
        activity.empty.performClick();
        assertEquals(View.VISIBLE, activity.loading.getVisibility());
        waitFor(() -> activity.empty.getVisibility() == View.VISIBLE);
        waitFor(() -> asked("password=wrong&action=get_live_categories") == asked + 1);
        prefs.setPassword(server.password);
        for (boolean onTv : new boolean[]{false, true}) {
            if (onTv) tv();
            launch();
            assertEquals(View.GONE, activity.loading.getVisibility());
            assertEquals(List.of("Guia TV", "Rever TV", "Todos", "Notícias", "Desporto", "Filmes e Séries", "Adultos +18"), categories());
            assertEquals(List.of("101", "102", "103", "104", "105", "109"), channels());
            assertEquals("· 6", text(R.id.channel_count));
        }
    }

    @Test
    public void categoriesAndTheLastOneBack() {
        lock("9");
        app.getSharedPreferences("category_prefs_" + server.user, 0).edit().putStringSet("hidden_LIVE", Set.of("3")).commit();
        launch();
        // "Todos" leaves out the locked channel and the hidden category, which the list leaves out too.
        assertEquals(List.of("101", "102", "103", "104"), channels());
        assertEquals(List.of("Guia TV", "Rever TV", "Todos", "Notícias", "Desporto", "Adultos +18"), categories());
        assertEquals(View.VISIBLE, row(activity.categoriesView, 5).findViewById(R.id.category_lock).getVisibility());
        choose("Desporto", List.of("103", "104"));
        launch();
        assertEquals("2", activity.current_cat);
        assertEquals(List.of("103", "104"), channels());
    }

    @Test
    public void focusTunesWithNowNextAndPreview() {
        tv();
        launch();
        assertTrue(channelRow("101").hasFocus());
        channelRow("103").requestFocus();
        assertEquals("103", activity.current.id);
        waitFor(() -> text(R.id.tuned_next).startsWith("A seguir"));
        assertEquals("Desporto 1", text(R.id.tuned_name));
        assertTrue(Set.of("Resumo da Jornada", "Futebol em Direto").contains(text(R.id.tuned_now)));
        assertTrue(text(R.id.tuned_slot).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertFalse(text(R.id.tuned_plot).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tuned_progress).getVisibility());
        waitFor(() -> !text(channelRow("102"), R.id.channel_epg).equals("Sem informação EPG"));
        assertTrue(Set.of("Norte em Direto", "Sul em Direto").contains(text(channelRow("102"), R.id.channel_epg)));
        assertEquals("Sem informação EPG", text(channelRow("104"), R.id.channel_epg));
        // The muted preview asks the stand-in for the stream after its delay.
        idle(1600);
        waitFor(() -> asked("/live/demo/demo123/103.ts") > 0);
        assertEquals("103", activity.preview_id);
        assertEquals(0f, activity.player.getVolume(), 0f);
    }

    @Test
    public void numericTuning() {
        tv();
        launch();
        choose("Notícias", List.of("101", "102"));
        press(KeyEvent.KEYCODE_5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.numeric_tune).getVisibility());
        assertEquals("5", text(R.id.numeric_number));
        assertEquals("Cinema Clássico", text(R.id.numeric_name));
        idle(1000);
        waitFor(() -> activity.current != null && activity.current.id.equals("105"));
        assertEquals("3", activity.current_cat);
        assertEquals(List.of("105"), channels());
        assertEquals(View.GONE, activity.findViewById(R.id.numeric_tune).getVisibility());
        press(KeyEvent.KEYCODE_4);
        press(KeyEvent.KEYCODE_2);
        idle(1000);
        assertEquals("Canal 42 indisponível", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longClickTogglesFavourite() {
        launch();
        assertTrue(channelRow("102").performLongClick());
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast());
        waitFor(() -> categories().indexOf("Favoritos") == 3);
        assertEquals(View.VISIBLE, channelRow("102").findViewById(R.id.channel_fav).getVisibility());
        channelRow("102").performLongClick();
        assertEquals("Removido dos favoritos", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !categories().contains("Favoritos"));
        assertEquals(View.GONE, channelRow("102").findViewById(R.id.channel_fav).getVisibility());
    }

    @Test
    public void clickOrPlayKeyOpensThePlayer() {
        prefs.setLastChannelId("101");
        launch();
        channelRow("103").performClick();
        Intent intent = started(PlayerActivity.class);
        assertEquals(server.baseUrl + "/live/demo/demo123/103.ts", intent.getStringExtra("url"));
        assertEquals("Desporto 1", intent.getStringExtra("title"));
        assertEquals("103", intent.getStringExtra("streamId"));
        assertEquals("LIVE", intent.getStringExtra("kind"));
        assertEquals("", intent.getStringExtra("icon"));
        assertEquals(7, intent.getIntExtra("archiveDays", 0));
        assertEquals(activity.visible, ChannelContexts.get(intent.getStringExtra("channelContextToken")));
        assertEquals("103", prefs.lastChannelId());
        assertEquals("101", prefs.previousChannelId());
        assertEquals("103", ((Channel) new LocalLibrary(app).getHistory().get(0)).id);
        tv();
        launch();
        assertEquals("103", activity.current.id);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("103", started(PlayerActivity.class).getStringExtra("streamId"));
    }

    static Channel channel(String id, String category, int archiveDays, int number, ContentKind kind) {
        return new Channel(id, id, "", kind, "ts", archiveDays, 0L, category, number);
    }

    static List<String> ids(List<?> list) {
        List<String> out = new ArrayList<>();
        for (Object c : list) out.add(((Channel) c).id);
        return out;
    }

    @Test
    public void findChannelByNumberRules() {
        List<Channel> numbered = List.of(channel("x", "", 0, 5, ContentKind.LIVE), channel("y", "", 0, 7, ContentKind.LIVE));
        assertEquals("y", LiveActivity.findChannelByNumber(7, numbered).id);
        // With numbered channels the position counts for nothing.
        assertNull(LiveActivity.findChannelByNumber(1, numbered));
        List<Channel> plain = List.of(channel("a", "", 0, 0, ContentKind.LIVE), channel("b", "", 0, 0, ContentKind.LIVE));
        assertEquals("b", LiveActivity.findChannelByNumber(2, plain).id);
        assertNull(LiveActivity.findChannelByNumber(3, plain));
        assertEquals("a", LiveActivity.findChannelByNumber(0, plain).id);
    }

    @Test
    public void channelsForCategoryRules() {
        prefs.setPassword("wrong");
        start();
        lock("2");
        app.getSharedPreferences("category_prefs_" + server.user, 0).edit().putStringSet("hidden_LIVE", Set.of("3"))
                .putStringSet("no_epg_LIVE", Set.of("5")).commit();
        Channel a = channel("a", "1", 2, 0, ContentKind.LIVE), b = channel("b", "1", 0, 0, ContentKind.LIVE);
        Channel c = channel("c", "2", 5, 0, ContentKind.LIVE), d = channel("d", "3", 4, 0, ContentKind.LIVE);
        Channel f = channel("f", "5", 1, 0, ContentKind.LIVE);
        activity.live_all = List.of(a, b, c, d, f);
        activity.by_cat = Map.of("1", List.of(a, b), "2", List.of(c));
        for (Channel fav : List.of(b, c, channel("m", "1", 0, 0, ContentKind.MOVIE))) activity.library.setFavouriteList(fav, "Favoritos");
        // All: no locked channel, no hidden category. Catch-up: archive days, unlocked, with EPG.
        assertEquals(List.of("a", "b", "f"), ids(LiveActivity.channelsForCategory(activity, "")));
        assertEquals(List.of("a", "d"), ids(LiveActivity.channelsForCategory(activity, "__catchup__")));
        // Favourites: live and unlocked only. A real id is served as grouped, an unknown one empty.
        assertEquals(List.of("b"), ids(LiveActivity.channelsForCategory(activity, "__favourites__")));
        assertEquals(List.of("c"), ids(LiveActivity.channelsForCategory(activity, "2")));
        assertEquals(List.of(), ids(LiveActivity.channelsForCategory(activity, "7")));
    }
}
