/*
 * Drives EpgActivity under Robolectric against one XtreamStandIn started for the whole class.
 * open() writes that server's host and credentials into Prefs, builds the activity with the extras
 * for catch-up, channel and context, and then polls the main looper until the loading view is
 * gone. The helpers reach into the laid-out rows and pick out track children by the class of their
 * tag. Assertions therefore check what was actually placed on the timeline (margins, widths,
 * focus, clicks) rather than adapter data. The tests cover the guide's layout, catch-up day,
 * periodic now-line updates and what a click on a programme starts.
 */
package com.brivetor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lusoplay.player.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import unnamed.Channel;
import unnamed.ChannelContexts;
import unnamed.ContentKind;
import unnamed.EpgBlock;
import unnamed.EpgEntry;
import unnamed.EpgRowHolder;
import unnamed.Prefs;
import unnamed.XtreamStandIn;

/** The guide as LiveActivity opens it, against the stand-in of the user's Xtream server. */
@RunWith(RobolectricTestRunner.class)
public class EpgActivityTest {
    /**
     * Static and shared by every test in the class, so its request log keeps growing across tests.
     */
    private static XtreamStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = XtreamStandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static Channel live(String id, String name, int archiveDays) {
        // Only id, name and archive days vary. Extension "ts", category "1" and number 0 are
        // fixed, and the "ts" is why the play URLs checked below end in ".ts".
        return new Channel(id, name, "", ContentKind.LIVE, "ts", archiveDays, 0L, "1", 0);
    }

    /** Opens the guide the way LiveActivity.openGuide does and waits for the timeline. */
    private static EpgActivity open(boolean catchup, Channel channel, List<Channel> context) throws Exception {
        // Written before buildActivity, so the credentials are already stored when the activity is
        // created and set up.
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.saveHost(server.baseUrl);
        prefs.setUsername(server.user);
        prefs.setPassword(server.password);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpgActivity.class).putExtra("catchup", catchup);
        if (channel != null) {
            // Without a channel no extras are added, so the guide has no requested channel; the
            // second half of the first test uses this to reach the empty state.
            intent.putExtra("streamId", channel.id).putExtra("title", channel.name).putExtra("archiveDays", channel.archiveDays);
        }
        // The list goes through a token from ChannelContexts.put, not as an extra itself. Without
        // a context, row 0 is the requested channel alone, which the single-channel tests rely on.
        if (context != null) intent.putExtra("channelContextToken", ChannelContexts.put(RuntimeEnvironment.getApplication(), context));
        EpgActivity activity = Robolectric.buildActivity(EpgActivity.class, intent).setup().get();
        View loading = activity.findViewById(R.id.epg_loading);
        // Waits up to 5 s: idling runs results posted to the main thread, and the real sleep lets
        // work on other threads progress. On timeout the loop just ends, and the following
        // assertions report a guide that never loaded.
        for (long end = System.currentTimeMillis() + 5000; loading.getVisibility() != View.GONE && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Layout, and the 120 ms before a TV guide focuses its channel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    private static EpgRowHolder row(EpgActivity activity, int position) {
        // Null when that position is not laid out; the callers only use rows near the top, which
        // are on screen after open().
        return (EpgRowHolder) activity.list.findViewHolderForAdapterPosition(position);
    }

    /** The track's children tagged with class type, in order. */
    private static <T> List<View> tagged(EpgRowHolder row, Class<T> type) {
        List<View> out = new ArrayList<>();
        // Programme blocks carry an EpgEntry tag and progress bars an EpgBlock tag, so passing
        // either class separates them. Children with other tags or no tag are skipped.
        for (int i = 0; i < row.getTrack().getChildCount(); i++) {
            if (type.isInstance(row.getTrack().getChildAt(i).getTag())) out.add(row.getTrack().getChildAt(i));
        }
        return out;
    }

    private static View onNow(EpgRowHolder row) {
        // Seconds, the unit of EpgEntry.start and end, which are compared directly.
        long now = System.currentTimeMillis() / 1000;
        for (View block : tagged(row, EpgEntry.class)) {
            EpgEntry p = (EpgEntry) block.getTag();
            // The interval is half-open: a programme ending exactly now does not match, so two
            // adjacent programmes never both count as on now.
            if (p.start <= now && now < p.end) return block;
        }
        return null;
    }

    @Test
    @Config(qualifiers = "television")
    public void opensOnTheContextChannelsAndFocusesTheRequestedOne() throws Exception {
        // A TV is not in touch mode, so a programme block can take the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The requested channel is the last of three, so the focus check proves the guide reaches
        // a row other than the first.
        List<Channel> context = List.of(live("101", "Notícias 24", 3), live("102", "Notícias Regionais", 0), live("103", "Desporto 1", 7));
        EpgActivity activity = open(false, context.get(2), context);
        assertEquals(3, activity.adapter.getItemCount());
        // 48 labels over a 1440-minute day means one every 30 minutes, so child 3 is 01:30 (00:00,
        // 00:30, 01:00, 01:30). The track spans pxPerMinute × 1440.
        assertEquals(48, activity.timeTrack.getChildCount());
        assertEquals("01:30", ((TextView) activity.timeTrack.getChildAt(3)).getText().toString());
        assertEquals((int) (activity.pxPerMinute() * 1440), activity.timeTrack.getLayoutParams().width);
        assertEquals("Notícias Regionais", row(activity, 1).getName().getText().toString());
        // Row 1's programmes came from a get_simple_data_table request for stream 102.
        assertEquals(1, server.requests("action=get_simple_data_table&stream_id=102").size());
        // On TV the programme on now in the requested channel's row takes the focus.
        assertTrue(onNow(row(activity, 2)).isFocused());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        // With neither channel nor context, the list has no rows and the empty view shows instead.
        EpgActivity none = open(false, null, null);
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
        assertEquals(0, none.adapter.getItemCount());
    }

    @Test
    public void catchupOpensOnYesterday() throws Exception {
        EpgActivity activity = open(true, live("101", "Notícias 24", 3), null);
        assertTrue(((TextView) activity.findViewById(R.id.epg_day)).getText().toString().startsWith("Ontem"));
        List<View> blocks = tagged(row(activity, 0), EpgEntry.class);
        assertFalse(blocks.isEmpty());
        // Yesterday's track starts at its midnight and holds only programmes that have ended.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) blocks.get(0).getLayoutParams()).leftMargin);
        for (View block : blocks) assertTrue(((EpgEntry) block.getTag()).isOver());
        // Yesterday's track contains no present moment, so the now line is hidden.
        assertEquals(View.GONE, activity.nowLine.getVisibility());
    }

    @Test
    public void nowLineAndProgressAdvanceEveryFifteenSeconds() throws Exception {
        EpgActivity activity = open(false, live("103", "Desporto 1", 7), null);
        assertTrue(((TextView) activity.findViewById(R.id.epg_day)).getText().toString().startsWith("Hoje"));
        View bar = null;
        for (View v : tagged(row(activity, 0), EpgBlock.class)) {
            EpgBlock b = (EpgBlock) v.getTag();
            // The bar == null guard keeps the first bar, in track order, whose programme has
            // already started.
            if (b.start <= System.currentTimeMillis() / 1000 && bar == null) bar = v;
        }
        assertNotNull(bar);
        assertEquals(View.VISIBLE, activity.nowLine.getVisibility());
        // Both are put back a while; the next 15 s tick moves them to where now is.
        bar.getLayoutParams().width = 0;
        activity.nowLine.setTranslationX(0);
        // At 14 s the width is still 0, which shows no update ran early; the next second crosses
        // the 15 s tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(0, bar.getLayoutParams().width);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EpgBlock b = (EpgBlock) bar.getTag();
        long now = System.currentTimeMillis() / 1000;
        // Width equals the elapsed fraction times the block width, at least 2 px. For example, 30
        // of 60 minutes gone on a 300 px block gives 150. The 2 px tolerance absorbs rounding and
        // clock drift between the tick and this check.
        float expected = Math.max(2, (float) (now - b.start) / (b.end - b.start) * b.width);
        assertEquals(expected, bar.getLayoutParams().width, 2);
        float minutes = (now - activity.getDayStart()) / 60f;
        // The now line sits dp(120) from the left plus minutes since getDayStart at pxPerMinute;
        // at 12:00 that is 720 minutes.
        assertEquals(activity.dp(120) + minutes * activity.pxPerMinute(), activity.nowLine.getTranslationX(), 2);
    }

    @Test
    public void endedProgrammePlaysAsCatchupAndTheCurrentOneLive() throws Exception {
        EpgActivity yesterday = open(true, live("101", "Notícias 24", 3), null);
        View first = tagged(row(yesterday, 0), EpgEntry.class).get(0);
        // Yesterday's first programme has ended, and the channel keeps 3 days of archive, so it
        // qualifies for catch-up.
        first.performClick();
        Intent catchup = shadowOf(yesterday).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), catchup.getComponent().getClassName());
        // The default is true, so only an explicit false passes.
        assertFalse(catchup.getBooleanExtra("live", true));
        assertEquals("101", catchup.getStringExtra("streamId"));
        // The title joins the channel name and the programme title with " · ".
        assertEquals("Notícias 24 · " + ((EpgEntry) first.getTag()).title, catchup.getStringExtra("title"));
        String url = catchup.getStringExtra("url");
        // Only the /timeshift/ prefix with user and password and the "/101.ts" end are checked;
        // the middle of the path is not.
        assertTrue(url, url.startsWith(server.baseUrl + "/timeshift/demo/demo123/") && url.endsWith("/101.ts"));
        // The stand-in serves the recording at that address.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();

        EpgActivity today = open(false, live("101", "Notícias 24", 3), null);
        onNow(row(today, 0)).performClick();
        Intent live = shadowOf(today).getNextStartedActivity();
        // The default is false, so only an explicit true passes.
        assertTrue(live.getBooleanExtra("live", false));
        assertEquals(server.baseUrl + "/live/demo/demo123/101.ts", live.getStringExtra("url"));

        // A channel without archive plays nothing from yesterday.
        EpgActivity noArchive = open(true, live("102", "Notícias Regionais", 0), null);
        tagged(row(noArchive, 0), EpgEntry.class).get(0).performClick();
        // With archiveDays 0 nothing is started and a toast is shown instead.
        assertNull(shadowOf(noArchive).getNextStartedActivity());
        assertEquals("Este programa não tem gravação disponível", ShadowToast.getTextOfLatestToast());
    }
}
