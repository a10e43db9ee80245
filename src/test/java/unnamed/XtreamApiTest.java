package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** XtreamApi as the app builds it, against the stand-in of the user's server. */
@RunWith(RobolectricTestRunner.class)
public class XtreamApiTest {
    private static XtreamStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = XtreamStandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void forgetCatalogues() {
        CatalogCache.memory.clear();
    }

    private static XtreamApi api(XtreamStandIn s, String password) {
        return new XtreamApi(s.baseUrl, s.user, password, new CatalogCache(RuntimeEnvironment.getApplication(), s.user), "LusoPlay/1.0");
    }

    private static List<String> names(List<Channel> items) {
        List<String> out = new ArrayList<>();
        for (Channel c : items) out.add(c.name);
        return out;
    }

    @Test
    public void liveCategoriesAndTheChannelsOfOne() {
        XtreamApi api = api(server, server.password);
        List<ZapperChannel> categories = api.getCategories(ContentKind.LIVE);
        assertEquals(4, categories.size());
        assertEquals(new ZapperChannel("2", "Desporto", "", false), categories.get(1));
        assertEquals(new ZapperChannel("9", "Adultos +18", "", true), categories.get(3));
        List<Channel> sport = api.getItemsByCategory(ContentKind.LIVE, "2");
        assertEquals(new Channel("103", "Desporto 1", "", ContentKind.LIVE, "ts", 7, 1704153600L, "2", 3), sport.get(0));
        assertEquals(List.of("Desporto 1", "Desporto 2"), names(sport));
        assertEquals(server.baseUrl + "/live/demo/demo123/103.ts", api.getStreamUrl(sport.get(0)));
    }

    @Test
    public void staleCatalogueServedWhenTheServerIsDown() throws Exception {
        XtreamStandIn own = XtreamStandIn.start();
        List<Channel> fetched = api(own, own.password).getCatalog(ContentKind.LIVE).items;
        assertEquals(1, own.requests("action=get_live_streams").size());
        own.stop();
        // A day later the app starts again: the copy comes back from disk, too old to count as fresh.
        CatalogCache.memory.clear();
        CatalogCache cache = new CatalogCache(RuntimeEnvironment.getApplication(), own.user);
        CachedCatalog onDisk = cache.getStale(ContentKind.LIVE);
        assertEquals(fetched, onDisk.items);
        CatalogCache.memory.put(cache.getKey(ContentKind.LIVE), new CachedCatalog(onDisk.updatedAt - 86_400_000L, onDisk.categories, onDisk.items));
        assertNull(cache.get(ContentKind.LIVE));
        CachedCatalog served = new XtreamApi(own.baseUrl, own.user, own.password, cache, "LusoPlay/1.0").getCatalog(ContentKind.LIVE);
        assertEquals(fetched, served.items);
        assertEquals("Adultos +18", served.categories.get(3).name);
    }

    @Test
    public void shortEpgOfOneChannel() {
        Map<String, String> schedule = Map.of("Jornal da Manhã", "As notícias da manhã.", "Economia Hoje", "Mercados e empresas.",
                "Jornal da Tarde", "As notícias do dia.", "Grande Entrevista", "Uma conversa longa.");
        List<EpgEntry> epg = api(server, server.password).getShortEpg(2, "101");
        long now = System.currentTimeMillis() / 1000;
        assertEquals(2, epg.size());
        EpgEntry on = epg.get(0);
        assertTrue(on.start <= now && now < on.end);
        assertEquals(schedule.get(on.title), on.description);
        assertEquals(on.end, epg.get(1).start);
        assertEquals(schedule.get(epg.get(1).title), epg.get(1).description);
    }

    @Test
    public void seriesSeasonsAndEpisodes() {
        XtreamApi api = api(server, server.password);
        Channel series = api.getItemsByCategory(ContentKind.SERIES, "30").get(0);
        assertEquals("A Herdade", series.name);
        Pair<MovieInfo, List<Pair<String, List<Channel>>>> info = api.getSeriesInfo(series.id);
        assertEquals("Drama", info.getFirst().genre);
        assertEquals("2021", info.getFirst().year);
        assertEquals("50m", info.getFirst().duration);
        // The server lists season 2 first; seasons come back in number order.
        List<Pair<String, List<Channel>>> seasons = info.getSecond();
        assertEquals("1", seasons.get(0).getFirst());
        assertEquals(List.of("1. A Chegada", "2. A Vindima"), names(seasons.get(0).getSecond()));
        assertEquals("2", seasons.get(1).getFirst());
        assertEquals(List.of("1. O Regresso"), names(seasons.get(1).getSecond()));
        Channel episode = seasons.get(0).getSecond().get(0);
        assertEquals(ContentKind.EPISODE, episode.kind);
        assertEquals(server.baseUrl + "/series/demo/demo123/30111.mkv", api.getStreamUrl(episode));
    }

    @Test
    public void searchRefinesTheQuery() {
        XtreamApi api = api(server, server.password);
        List<ContentKind> kinds = List.of(ContentKind.LIVE, ContentKind.MOVIE);
        assertEquals(List.of("Notícias 24", "Notícias Regionais", "Canal Noturno", "Noite de Tempestade"), names(api.search("no", kinds, 10)));
        assertEquals(List.of("Notícias 24", "Notícias Regionais"), names(api.search("Noti", kinds, 10)));
        // Accents and case do not matter, and every word must match.
        assertEquals(List.of("Notícias Regionais"), names(api.search("noticias REG", kinds, 10)));
        assertEquals(List.of("Desporto 1", "Desporto 2"), names(api.search("desporto", kinds, 10)));
    }

    @Test
    public void expiryDateAndAWrongPassword() {
        assertEquals("1924992000", api(server, server.password).getExpiryDate());
        ApiException refused = assertThrows(ApiException.class, () -> api(server, "errada").getExpiryDate());
        assertEquals("Utilizador ou palavra-passe incorretos.", refused.getMessage());
    }

    @Test
    public void aPasswordWithReservedCharacters() throws Exception {
        // The line's password is "solo+1&2#".
        try (XtreamStandIn solo = XtreamStandIn.start("src/test/resources/xtream-one-connection.json")) {
            XtreamApi api = api(solo, solo.password);
            assertEquals(1, api.getAccountInfo().maxConnections);
            assertEquals("Sem canais", api.getCategories(ContentKind.LIVE).get(0).name);
        }
    }
}
