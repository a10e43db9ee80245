/*
 * Builds playback URLs and calls a server's player_api.php endpoint, passing the username and
 * password as query parameters, then parses account, EPG, series and catalog responses from JSON.
 * Catalog reads go through getCatalog, which tries the CatalogCache, then fetchCatalog, which
 * streams each list through fetchList and writes the result to a gzip file and to the shared
 * memory map. search sits on top of those catalogs and keeps the last query in searchCache, so a
 * longer query can re-check only the previous hits. The other two constructors store a tooltip
 * window setup or worker setup objects in the same fields, and instances built that way cannot
 * serve the API methods.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.ForegroundProcessor;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.lusoplay.player.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XtreamApi {
    /**
     * These fields are typed Object because the three constructors store unrelated values in them.
     * The API methods cast host, user, pass and userAgent to String, cache to CatalogCache and
     * httpClient to OkHttpClient, so they need an instance built by the first constructor; on the
     * others those casts throw ClassCastException.
     */
    public final Object host;
    public final Object user;
    public final Object pass;
    /**
     * May be null, and every catalog path checks for that; with no cache, catalogs are fetched on
     * each call and are not stored in memory or on disk.
     */
    public final Object cache;
    public final Object userAgent;
    public final Object httpClient;
    /**
     * The one field that is not final: it holds the SearchCacheEntry of the last search that
     * passed the length check, and the next search reads it to decide whether it can narrow the
     * previous hits.
     */
    public Object searchCache;

    public XtreamApi(String host, String user, String pass,
                     CatalogCache cache, String userAgent) {
        this.host = host;
        this.user = user;
        this.pass = pass;
        this.cache = cache;
        this.userAgent = userAgent;
        // Every instance built this way uses the client returned by the shared NetworkHttpClient
        // holder rather than building its own.
        this.httpClient = (OkHttpClient) NetworkHttpClient.client.getValue();
    }

    // Tooltip popup window setup.
    public XtreamApi(Context context) {
        // In this constructor the fields are reused: cache holds the window layout params,
        // userAgent a Rect, httpClient and searchCache two-element int arrays, host the context,
        // user the inflated tooltip view and pass its message TextView.
        cache = new WindowManager.LayoutParams();
        userAgent = new Rect();
        httpClient = new int[2];
        searchCache = new int[2];
        host = context;
        // Inflated with no parent, so the window size comes from the layout params below, where
        // width and height of -2 mean WRAP_CONTENT.
        user = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null);
        pass = (TextView) ((View) user).findViewById(R.id.message);
        ((WindowManager.LayoutParams) cache).setTitle(XtreamApi.class.getSimpleName());
        ((WindowManager.LayoutParams) cache).packageName = context.getPackageName();
        ((WindowManager.LayoutParams) cache).type = 1002;
        ((WindowManager.LayoutParams) cache).width = -2;
        ((WindowManager.LayoutParams) cache).height = -2;
        ((WindowManager.LayoutParams) cache).format = -3;
        ((WindowManager.LayoutParams) cache).windowAnimations = R.style.Animation_AppCompat_Tooltip;
        ((WindowManager.LayoutParams) cache).flags = 24;
    }

    /**
     * Here host gets the application context rather than the context passed in, and the remaining
     * fields hold the executor, processor, configuration, database, spec and tags under names that
     * do not match them (pass holds the task executor, user the processor).
     */
    public XtreamApi(Context context, Configuration config, TaskExecutor executor, ForegroundProcessor processor, WorkDatabase database, WorkSpec spec,
                     ArrayList tags) {
        new WorkerParameters.RuntimeExtras();
        host = context.getApplicationContext();
        this.pass = executor;
        this.user = processor;
        this.cache = config;
        this.userAgent = database;
        this.httpClient = spec;
        this.searchCache = tags;
    }

    public String getStreamUrl(Channel item) {
        int ordinal = item.kind.ordinal();
        String ext = item.extension;
        // Live streams get a fixed ".ts" suffix, and the item's extension is ignored.
        if (ordinal == 0) {
            return (String) host + "/live/" + Uri.encode((String) user) + "/" + Uri.encode((String) pass) + "/" + item.id + ".ts";
        }
        // Ordinal 1 maps to /movie/ and every other non-live ordinal maps to /series/; both append
        // the item's own extension after a dot.
        String prefix = ordinal == 1 ? "/movie/" : "/series/";
        return (String) host + prefix + Uri.encode((String) user) + "/" + Uri.encode((String) pass) + "/" + item.id + "." + ext;
    }

    /**
     * Produces the same URL as the live branch of getStreamUrl, but takes the stream id directly.
     */
    public String getLiveUrl(String streamId) {
        return (String) host + "/live/" + Uri.encode((String) user) + "/" + Uri.encode((String) pass) + "/" + streamId + ".ts";
    }

    /**
     * startTimeSecs is in seconds and is multiplied by 1000 to get milliseconds for Date. The
     * formatter has no time zone set, so the start is written in the device's default zone as
     * year-month-day:hour-minute. A new formatter is made per call, so concurrent calls share no
     * formatter state.
     */
    public String getTimeshiftUrl(int duration, long startTimeSecs, String streamId) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        String startStr = formatter.format(new Date(startTimeSecs * 1000L));
        return (String) host + "/streaming/timeshift.php?username=" + Uri.encode((String) user) + "&password=" + Uri.encode((String) pass) + "&stream=" + streamId + "&start=" + startStr + "&duration=" + duration;
    }

    /**
     * Uses the same start format as getTimeshiftUrl but puts duration, start and stream id in the
     * path instead of the query string.
     */
    public String getArchiveUrl(int duration, long startTimeSecs, String streamId) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        String startStr = formatter.format(new Date(startTimeSecs * 1000L));
        return (String) host + "/timeshift/" + Uri.encode((String) user) + "/" + Uri.encode((String) pass) + "/" + duration + "/" + startStr + "/" + streamId + ".ts";
    }

    /**
     * Returns the raw response text. An empty action adds no action parameter, which is how
     * getAccountInfo and getExpiryDate fetch the bare user_info response.
     */
    public String callApi(String action, String extra) {
        try {
            // extra is appended unencoded, so callers start it with "&", e.g. getShortEpg passes
            // "&stream_id=7&limit=4".
            String actionParam = action.isEmpty() ? "" : "&action=" + action;
            String url = (String) host + "/player_api.php?username=" + Uri.encode((String) user) + "&password=" + Uri.encode((String) pass) + actionParam + extra;
            Request req = new Request.Builder()
                    .url(url)
                    .header("User-Agent", (String) userAgent)
                    .build();
            String text;
            // try-with-resources closes the response, and with it the body, even when the status
            // check throws.
            try (Response resp = ((OkHttpClient) httpClient).newCall(req).execute()) {
                if (!resp.isSuccessful()) {
                    // Any non-2xx status is turned into an exception whose message carries the
                    // status code.
                    throw new IllegalStateException("servidor respondeu " + resp.code());
                }
                ResponseBody body = resp.body();
                text = body != null ? body.string() : null;
            }
            // A missing body becomes "", which makes the JSONObject constructor in the callers
            // throw.
            return text != null ? text : "";
        } catch (Throwable t) {
            // Every failure, including checked IOException and JSONException, leaves through
            // rethrow unwrapped, although the method declares no checked exceptions.
            throw rethrow(t);
        }
    }

    /**
     * Reads the user_info object from the bare API call. The username comes from this instance,
     * not from the response.
     */
    public AccountInfo getAccountInfo() {
        try {
            String body = callApi("", "");
            JSONObject info = new JSONObject(body).optJSONObject("user_info");
            if (info == null)
                throw new IllegalStateException("resposta invalida");
            String status = info.optString("status");
            // Missing or non-numeric values fall back to 0, e.g. an exp_date of "null" gives 0;
            // the same holds for both connection counts.
            Long expDate = StringsKt.toLongOrNull(info.optString("exp_date"));
            long expDateSecs = expDate != null ? expDate : 0L;
            // optString turns a numeric 1 into "1" too, so both forms count as trial, and any
            // other value does not.
            boolean isTrial = Objects.equals(info.optString("is_trial"), "1");
            Integer active = StringsKt.toIntOrNull(info.optString("active_cons"));
            int activeCons = active != null ? active : 0;
            Integer max = StringsKt.toIntOrNull(info.optString("max_connections"));
            int maxConns = max != null ? max : 0;
            return new AccountInfo((String) user, status, expDateSecs, isTrial, activeCons, maxConns);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Categories and items come from one catalog load, so they are consistent with each other.
     */
    public List<ZapperChannel> getCategories(ContentKind kind) {
        return getCatalog(kind).categories;
    }

    public List<Channel> getItemsByCategory(ContentKind kind, String catId) {
        CachedCatalog cached = getCatalog(kind);
        // A blank or whitespace-only category id returns the whole item list, and an unknown id
        // returns an empty list.
        if (StringsKt.isBlank(catId)) return cached.items;
        List<Channel> filtered = (List<Channel>) ((Map) cached.itemsByCategory.getValue()).get(catId);
        return filtered != null ? filtered : Collections.emptyList();
    }

    /**
     * The order of lookups is: fresh cache entry, then a network fetch, then the stale entry if
     * that fetch fails.
     */
    public CachedCatalog getCatalog(ContentKind kind) {
        try {
            CatalogCache catalogCache = (CatalogCache) cache;
            if (catalogCache != null) {
                CachedCatalog memCached = catalogCache.get(kind);
                if (memCached != null) return memCached;
            }
            // The stale entry is read before fetching so it is still available as a fallback if
            // the fetch throws.
            CachedCatalog fallback = catalogCache != null ? catalogCache.getStale(kind) : null;
            try {
                // fetchCatalog also throws on purpose when the server returns no items but a stale
                // catalog has some; that case ends up here and returns the stale catalog.
                return fetchCatalog(kind);
            } catch (Throwable e) {
                // Serve the stale catalog when the server cannot be reached.
                if (fallback != null) return fallback;
                // With no stale catalog to fall back on, the fetch error propagates through the
                // outer rethrow.
                throw e;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Asks the server for up to limit upcoming entries; limit is passed through unchecked.
     */
    public List<EpgEntry> getShortEpg(int limit, String streamId) {
        try {
            String body = callApi("get_short_epg", "&stream_id=" + streamId + "&limit=" + limit);
            JSONObject root = new JSONObject(body);
            JSONArray listings = root.optJSONArray("epg_listings");
            // A response without epg_listings gives an empty list rather than an error.
            if (listings == null) return Collections.emptyList();
            List<EpgEntry> result = new ArrayList<>();
            int index = 0;
            while (true) {
                if (!(index < listings.length())) break;
                JSONObject ev = listings.getJSONObject(index);
                // Titles and descriptions arrive base64-encoded; a value that fails to decode is
                // kept as it was.
                String title = decodeBase64(ev.optString("title"));
                // Entries whose decoded title is blank are skipped.
                if (!StringsKt.isBlank(title)) {
                    String desc = decodeBase64(ev.optString("description"));
                    Long startValue = StringsKt.toLongOrNull(ev.optString("start_timestamp"));
                    // Missing or non-numeric timestamps become 0.
                    long start = startValue != null ? startValue : 0L;
                    Long endValue = StringsKt.toLongOrNull(ev.optString("stop_timestamp"));
                    long end = endValue != null ? endValue : 0L;
                    // Short EPG entries are always marked as having no archive.
                    result.add(new EpgEntry(title, desc, start, end, false));
                }
                index++;
            }
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Fetches the whole listing table for one stream and returns it sorted by start time.
     */
    public List<EpgEntry> getFullEpg(String streamId) {
        try {
            String body = callApi("get_simple_data_table", "&stream_id=" + streamId);
            JSONObject root = new JSONObject(body);
            JSONArray listings = root.optJSONArray("epg_listings");
            if (listings == null) return Collections.emptyList();
            List<EpgEntry> result = new ArrayList<>();
            int index = 0;
            while (true) {
                if (!(index < listings.length())) break;
                JSONObject ev = listings.getJSONObject(index);
                String title = decodeBase64(ev.optString("title"));
                if (!StringsKt.isBlank(title)) {
                    String desc = decodeBase64(ev.optString("description"));
                    Long startValue = StringsKt.toLongOrNull(ev.optString("start_timestamp"));
                    long start = startValue != null ? startValue : 0L;
                    Long endValue = StringsKt.toLongOrNull(ev.optString("stop_timestamp"));
                    long end = endValue != null ? endValue : 0L;
                    // has_archive is accepted as the string "1" or the number 1.
                    boolean hasArchive = Objects.equals(ev.optString("has_archive"), "1") || ev.optInt("has_archive") == 1;
                    result.add(new EpgEntry(title, desc, start, end, hasArchive));
                }
                index++;
            }
            // The sort is ascending by start and stable, so ties keep the server's order, and
            // entries with a missing start (0) come first.
            return result.stream().sorted(Comparator.comparingLong(i -> i.start)).collect(Collectors.toList());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the series metadata paired with its seasons, each holding episode Channels. The
     * episodes field comes in several shapes, and each is normalized to a list of (season key,
     * JSONArray of episode objects) pairs before the episodes are built.
     */
    public Pair<MovieInfo, List<Pair<String, List<Channel>>>> getSeriesInfo(String seriesId) {
        try {
            String body = callApi("get_series_info", "&series_id=" + seriesId);
            JSONObject root = new JSONObject(body);
            // A missing info object gives an empty MovieInfo rather than an error.
            MovieInfo meta = parseMovieInfo(root.optJSONObject("info"));
            Object episodesRaw = root.opt("episodes");
            List<Pair<String, JSONArray>> seasons = Collections.emptyList();
            // Handled shapes: a flat array of episodes, an array of per-season containers, or an
            // object keyed by season.
            if (episodesRaw instanceof JSONArray) {
                JSONArray arr = (JSONArray) episodesRaw;
                if (arr.length() != 0) {
                    Object firstEntry = arr.opt(0);
                    // Only the first element decides whether the array is treated as flat episodes
                    // or as season containers.
                    boolean isEpisodeObject = firstEntry instanceof JSONObject && isEpisodeObject((JSONObject) firstEntry);
                    if (isEpisodeObject) {
                        // Flat list of episodes: group them by their season field.
                        Map<String, JSONArray> bySeason = new LinkedHashMap<>();
                        int length = arr.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject ep = arr.optJSONObject(i);
                            if (ep != null && isEpisodeObject(ep)) {
                                // The fallback key is the episode's own index, so an episode
                                // without a season gets its own group, e.g. index 2 with no season
                                // becomes group "2".
                                String season = findSeason(String.valueOf(i), new JSONArray().put((Object) ep));
                                JSONArray group = bySeason.get(season);
                                if (group == null) {
                                    JSONArray newGroup = new JSONArray();
                                    bySeason.put(season, newGroup);
                                    group = newGroup;
                                }
                                group.put((Object) ep);
                            }
                        }
                        // Groups keep first-seen order, but they are re-sorted below anyway.
                        seasons = new ArrayList<>(bySeason.size());
                        for (Map.Entry<String, JSONArray> entry : bySeason.entrySet()) {
                            seasons.add(new Pair<>(entry.getKey(), entry.getValue()));
                        }
                    } else {
                        seasons = new ArrayList<>();
                        int length = arr.length();
                        for (int i = 0; i < length; i++) {
                            // Each element may be an array, a single episode or an episode map;
                            // toEpisodeArray normalizes it, and the element's index is the
                            // fallback season key.
                            JSONArray seasonEpisodes = toEpisodeArray(arr.opt(i));
                            if (seasonEpisodes != null && seasonEpisodes.length() != 0) {
                                String seasonKey = findSeason(String.valueOf(i), seasonEpisodes);
                                seasons.add(new Pair<>(seasonKey, seasonEpisodes));
                            }
                        }
                    }
                }
            } else if (episodesRaw instanceof JSONObject) {
                // Object keyed by season: the object's key is the fallback when the episodes carry
                // no season field.
                seasons = new ArrayList<>();
                JSONObject tmpObj = (JSONObject) episodesRaw;
                Iterator<String> keys = tmpObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray seasonEpisodes = toEpisodeArray(tmpObj.opt(key));
                    if (seasonEpisodes != null && seasonEpisodes.length() != 0) {
                        String seasonKey = findSeason(key, seasonEpisodes);
                        seasons.add(new Pair<>(seasonKey, seasonEpisodes));
                    }
                }
            }
            // The top-level seasons array is consulted only when none of the shapes above produced
            // a season.
            if (seasons.isEmpty()) {
                JSONArray seasonsArr = root.optJSONArray("seasons");
                if (seasonsArr != null) {
                    List<Pair<String, JSONArray>> tmpSeasons = new ArrayList<>();
                    int length = seasonsArr.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject season = seasonsArr.optJSONObject(i);
                        if (season != null) {
                            JSONArray eps = toEpisodeArray(season.opt("episodes"));
                            if (eps != null && eps.length() != 0) {
                                // season_number wins over season; a numeric value is truncated to
                                // int, e.g. 2.0 becomes "2".
                                Object num = season.opt("season_number");
                                if (num == null) num = season.opt("season");
                                String seasonKey;
                                if (num instanceof Number) {
                                    seasonKey = String.valueOf(((Number) num).intValue());
                                } else {
                                    String text = season.optString("season_number");
                                    if (StringsKt.isBlank(text)) text = season.optString("season");
                                    // When both fields are blank, the season's position in the
                                    // array becomes its key, e.g. "0" for the first entry.
                                    seasonKey = StringsKt.isBlank(text) ? String.valueOf(i) : text;
                                }
                                tmpSeasons.add(new Pair<>(seasonKey, eps));
                            }
                        }
                    }
                    seasons = tmpSeasons;
                }
            }
            // Seasons are ordered by SeasonOrder.number and then by SeasonOrder.name.
            List<Pair<String, JSONArray>> sortedSeasons = CollectionsKt.sortedWith(seasons,
                    ComparisonsKt.compareBy(new Function1[]{SeasonOrder.number, SeasonOrder.name}));
            List<Pair<String, List<Channel>>> result = new ArrayList<>(sortedSeasons.size());
            for (Pair<String, JSONArray> s : sortedSeasons) {
                String seasonKey = s.getFirst();
                JSONArray array = s.getSecond();
                List<Channel> episodes = new ArrayList<>(array.length());
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject e = array.optJSONObject(i);
                    if (e != null) {
                        // Each episode's display name is "num. title", trimmed, e.g. num "3" and
                        // title "Pilot" give "3. Pilot"; title falls back to name.
                        String num = e.optString("episode_num");
                        String title = e.optString("title");
                        if (StringsKt.isBlank(title)) title = e.optString("name");
                        // The extension defaults to "mp4" when the field is missing or blank.
                        String ext = e.optString("container_extension", "mp4");
                        if (StringsKt.isBlank(ext)) ext = "mp4";
                        // The playable id comes from id, or from stream_id when id is blank.
                        String id = e.optString("id");
                        if (StringsKt.isBlank(id)) id = e.optString("stream_id");
                        String name = StringsKt.trim((CharSequence) (num + ". " + title)).toString();
                        JSONObject info = e.optJSONObject("info");
                        String icon = info != null ? info.optString("movie_image") : null;
                        // The thumbnail comes from info.movie_image, with "" when there is no info
                        // object.
                        episodes.add(new Channel(id, name, icon != null ? icon : "", ContentKind.EPISODE, ext, 0, 0L, "", 0));
                    }
                }
                result.add(new Pair<>(seasonKey, episodes));
            }
            // Seasons whose arrays held no episode objects are dropped from the result.
            List<Pair<String, List<Channel>>> nonEmpty = new ArrayList<>();
            for (Pair<String, List<Channel>> season : result) {
                if (!season.getSecond().isEmpty())
                    nonEmpty.add(season);
            }
            return new Pair<>(meta, nonEmpty);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Matches the query against the cached item names of each requested kind and returns up to
     * maxResults hits per kind, grouped in the order of kinds, best score first.
     */
    public List<Channel> search(String query, List<ContentKind> kinds, int maxResults) {
        ArrayList<String> terms = ResourceCloser.splitTerms(query);
        if (!terms.isEmpty()) {
            int n = 0;
            for (String term : terms) {
                n += term.length();
            }
            // The summed term length must be at least 2, e.g. query "a" returns an empty list and
            // leaves searchCache unchanged.
            if (n >= 2) {
                // Terms are joined with single spaces so the key can be compared with the previous
                // query by prefix.
                String key = TextUtils.join(" ", terms);
                SearchCacheEntry previous = (SearchCacheEntry) searchCache;
                // A query that extends the previous one only needs to re-check the previous hits.
                boolean refine;
                if (previous != null && Objects.equals(previous.kinds, kinds)) {
                    String prevQuery = previous.query;
                    // E.g. previous "star" and new "star w" refines, and the same query refines
                    // too; a different kinds list or a non-prefix query forces a full scan.
                    refine = key.equals(prevQuery) || (key.startsWith(prevQuery) && key.length() > prevQuery.length());
                } else {
                    refine = false;
                }
                List<Channel> out = new ArrayList<>();
                // Collects, for each kind, the positions that matched this query, so the next
                // search can narrow them.
                Map<ContentKind, int[]> narrowedIndexes = new HashMap<>(kinds.size());
                for (ContentKind kind : kinds) {
                    CachedCatalog catalog = getCatalog(kind);
                    // Positions index both itemNames and catalog.items, so the two must stay in
                    // the same order.
                    String[] names = (String[]) catalog.itemNames.getValue();
                    int[] cached = null;
                    if (refine && previous != null) {
                        Map previousIndexes = previous.indexes;
                        if (previousIndexes != null) {
                            cached = (int[]) previousIndexes.get(kind);
                        }
                    }
                    List<Integer> indexes = new ArrayList<>();
                    // Each entry holds the match score in the high 32 bits and the item index in the low 32 bits.
                    List<Long> scored = new ArrayList<>();
                    // Without cached positions every name is scored; otherwise only the previous
                    // hits are re-scored.
                    if (cached == null) {
                        for (int idx = 0; idx < names.length; idx++) {
                            int scoreVal = ResourceCloser.matchScore(names[idx], terms);
                            // A negative score means the name does not match.
                            if (scoreVal >= 0) {
                                indexes.add(idx);
                                // Packs score and index into one long, e.g. score 3 and index 5
                                // give (3 << 32) | 5 = 12884901893.
                                scored.add(idx | (long) scoreVal << 32);
                            }
                        }
                    } else {
                        for (int idx : cached) {
                            int scoreVal = ResourceCloser.matchScore(names[idx], terms);
                            if (scoreVal >= 0) {
                                indexes.add(idx);
                                scored.add(idx | (long) scoreVal << 32);
                            }
                        }
                    }
                    // Copied into an int array so it can be stored in the cache entry.
                    int[] intArr = new int[indexes.size()];
                    int pos = 0;
                    for (Integer intValue : indexes) {
                        intArr[pos] = intValue;
                        pos++;
                    }
                    narrowedIndexes.put(kind, intArr);
                    // Ascending order puts smaller scores first, and equal scores fall back to the
                    // lower item index.
                    scored.sort(Long::compareTo);
                    // The cap applies to each kind separately, so the list can hold up to
                    // kinds.size() * maxResults items.
                    for (Long entry : CollectionsKt.take(scored, maxResults)) {
                        // The mask 4294967295 keeps the low 32 bits, recovering the item index,
                        // e.g. 12884901893 gives 5.
                        out.add(catalog.items.get((int) (entry & 4294967295L)));
                    }
                }
                // Replaced even when nothing matched, so a longer query that extends it starts
                // from an empty set.
                searchCache = new SearchCacheEntry(key, kinds, narrowedIndexes);
                return out;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Loads categories and items for one kind from the server, persists them as a gzip JSON file
     * and in CatalogCache.memory, and returns them.
     */
    public CachedCatalog fetchCatalog(ContentKind kind) {
        int ordinal = kind.ordinal();
        String catAction = ordinal != 0
                ? ordinal != 1 ? "get_series_categories" : "get_vod_categories"
                : "get_live_categories";
        // Ordinal 0 uses the live actions, 1 the VOD actions and any other ordinal the series
        // actions.
        Function1<JsonReader, ZapperChannel> catParser = new ParserLambda(8, this);

        String streamAction = ordinal != 0
                ? ordinal != 1 ? "get_series" : "get_vod_streams"
                : "get_live_streams";
        Function1<JsonReader, Channel> streamParser = new ItemParserLambda(this, kind, 4);

        // Categories are fetched before items; if either request fails, the exception leaves
        // before anything is cached.
        List<ZapperChannel> categories = fetchList(catAction, catParser);
        List<Channel> items = fetchList(streamAction, streamParser);
        CatalogCache catalogCache = (CatalogCache) cache;
        // An empty remote list is refused when a stale catalog still has items, so getCatalog
        // serves that stale copy instead of overwriting it.
        if (items.isEmpty() && catalogCache != null) {
            CachedCatalog previous = catalogCache.getStale(kind);
            if (previous != null) {
                Collection<Channel> previousItems = previous.items;
                if (previousItems != null && !previousItems.isEmpty()) {
                    throw new IllegalStateException("cat\u00e1logo remoto temporariamente vazio");
                }
            }
        }
        if (catalogCache != null) {
            // The catalogCache lock is taken before the CatalogCache.memory lock; keep that order
            // wherever both are held.
            synchronized (catalogCache) {
                long now = System.currentTimeMillis();
                CachedCatalog fresh = new CachedCatalog(now, categories, items);
                File file = catalogCache.getFile(kind);
                // The temp file sits in the same directory as the target, so the rename stays on
                // one filesystem.
                File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");
                try {
                    // Written to a temporary file first, then moved over the cache file.
                    try (JsonWriter writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(
                            new GZIPOutputStream(new FileOutputStream(tmpFile), 65536), StandardCharsets.UTF_8), 8192))) {
                        // File layout: updated_at, a categories array and an items array, written
                        // in that order.
                        writer.beginObject();
                        writer.name("updated_at").value(now);
                        writer.name("categories").beginArray();
                        for (ZapperChannel category : categories) {
                            writer.beginObject().name("id").value(category.id).name("name").value(category.name);
                            // logo is written only when it is not blank, and adult only when it is
                            // true.
                            if (!StringsKt.isBlank(category.logo)) {
                                writer.name("logo").value(category.logo);
                            }
                            if (category.adult) {
                                writer.name("adult").value(true);
                            }
                            writer.endObject();
                        }
                        writer.endArray();
                        writer.name("items").beginArray();
                        for (Channel item : items) {
                            writer.beginObject();
                            writer.name("id").value(item.id);
                            writer.name("name").value(item.name);
                            writer.name("icon").value(item.icon);
                            writer.name("extension").value(item.extension);
                            writer.name("archive_days").value(item.archiveDays);
                            writer.name("added").value(item.added);
                            writer.name("category_id").value(item.categoryId);
                            writer.name("number").value(item.number);
                            writer.endObject();
                        }
                        writer.endArray();
                        writer.endObject();
                    }
                    // The old file is deleted first so the rename below has no existing target to
                    // collide with.
                    if (file.exists()) {
                        file.delete();
                    }
                    // If the rename still fails, the temp file is copied over the target and
                    // removed afterwards.
                    if (!tmpFile.renameTo(file)) {
                        FilesKt.copyTo(tmpFile, file, true, 8192);
                        tmpFile.delete();
                    }
                    // Memory is updated only after the file was written, so the memory copy and
                    // the disk copy match.
                    synchronized (CatalogCache.memory) {
                        CatalogCache.memory.put(catalogCache.getKey(kind), fresh);
                    }
                } catch (Throwable e) {
                    // On any write failure the temp file is removed and the error is swallowed;
                    // memory is left unchanged, but the fetched catalog is still returned.
                    tmpFile.delete();
                }
            }
        }
        // The returned catalog is a new object with its own timestamp, distinct from the one
        // stored in memory.
        return new CachedCatalog(System.currentTimeMillis(), categories, items);
    }

    /**
     * Fetches one action and reads its top-level JSON array as a stream, building items without
     * first holding the whole body as a string.
     */
    public <T> List<T> fetchList(String action, Function1<JsonReader, T> parser) {
        try {
            String url = (String) host + "/player_api.php?username=" + Uri.encode((String) user) + "&password=" + Uri.encode((String) pass) + "&action=" + action;
            Request req = new Request.Builder().url(url).header("User-Agent", (String) userAgent).build();
            try (Response resp = ((OkHttpClient) httpClient).newCall(req).execute()) {
                if (!resp.isSuccessful()) {
                    throw new IllegalStateException("servidor respondeu " + resp.code());
                }
                ResponseBody body = resp.body();
                // A missing body gives an empty list; a body whose top level is not an array makes
                // beginArray throw.
                if (body == null) return Collections.emptyList();
                try (JsonReader r = new JsonReader(body.charStream())) {
                    List<T> result = new ArrayList<>();
                    r.beginArray();
                    while (r.hasNext()) {
                        // The parser must consume exactly one array element per call, and null
                        // results are dropped.
                        T item = parser.invoke(r);
                        if (item != null) result.add(item);
                    }
                    r.endArray();
                    return result;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the exp_date text when the account is authenticated and Active; otherwise it throws
     * ApiException with a message for the user.
     */
    public String getExpiryDate() {
        try {
            String body = callApi("", "");
            JSONObject info = new JSONObject(body).optJSONObject("user_info");
            if (info == null) throw new IllegalStateException("resposta invalida");
            // The server's own message, trimmed, takes priority when it is not blank.
            String leReason = StringsKt.trim((CharSequence) info.optString("message")).toString();
            // Success needs auth 1 and status exactly "Active"; the raw exp_date string is
            // returned, or "" when it is missing.
            if (info.optInt("auth", 0) == 1 && Objects.equals(info.optString("status"), "Active")) {
                return info.optString("exp_date", "");
            }
            // Without a server message: authenticated accounts report their status (for example
            // "Linha Expired.", or "recusada" when the status is blank), and others get the
            // invalid-credentials text.
            if (StringsKt.isBlank(leReason)) {
                if (info.optInt("auth", 0) == 1) {
                    String status = info.optString("status");
                    String role = StringsKt.isBlank(status) ? "recusada" : status;
                    leReason = "Linha " + role + ".";
                } else {
                    leReason = "Utilizador ou palavra-passe inválidos.";
                }
            }
            // The catch below also catches this ApiException and rethrows it unchanged.
            throw new ApiException(leReason);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Maps the info object onto MovieInfo, trying alternate keys for each field and normalizing
     * runtime, rating and trailer.
     */
    public static MovieInfo parseMovieInfo(JSONObject info) {
        if (info == null) return new MovieInfo();
        String episodeRunTime = info.optString("episode_run_time");
        // A literal "null" string counts as absent, just like a blank one.
        if (StringsKt.isBlank(episodeRunTime) || episodeRunTime.equals("null")) {
            episodeRunTime = null;
        }
        String runtime = episodeRunTime;
        if (runtime == null) {
            // Fall back to a "h:mm" style duration converted to minutes.
            String dur = info.optString("duration");
            // Only durations containing a colon are parsed.
            if (!dur.contains(":")) dur = null;
            if (dur != null) {
                List<String> parts = StringsKt.split(dur, new String[]{":"}, false, 0);
                if (parts.size() >= 2) {
                    Integer mins = StringsKt.toIntOrNull(parts.get(0));
                    Integer secs = StringsKt.toIntOrNull(parts.get(1));
                    // The first part is multiplied by 60 and the second added, e.g. "01:30:00"
                    // gives 90 and "1:05" gives 65; a non-numeric part counts as 0.
                    runtime = String.valueOf((mins != null ? mins : 0) * 60 + (secs != null ? secs : 0));
                }
            }
        }
        String plot = info.optString("plot");
        if (StringsKt.isBlank(plot)) plot = info.optString("description");
        String cast = info.optString("cast");
        String director = info.optString("director");
        String genre = info.optString("genre");
        String year = info.optString("releasedate");
        // Keeps the first four characters, e.g. "2010-05-01" gives "2010"; the camel-case key is
        // the fallback.
        String releaseYear = StringsKt.take(year, 4);
        if (StringsKt.isBlank(releaseYear)) releaseYear = StringsKt.take(info.optString("releaseDate"), 4);
        String rawRating = info.optString("rating");
        // A rating of "0" is treated as absent.
        if (StringsKt.isBlank(rawRating) || rawRating.equals("0")) {
            rawRating = null;
        }
        String rating = rawRating != null ? rawRating : "";
        String duration = "";
        if (runtime != null) {
            Integer minutes = StringsKt.toIntOrNull(runtime);
            if (minutes != null) {
                int m = minutes.intValue();
                // E.g. 90 gives "1h 30m", 120 gives "2h 0m" and 45 gives "45m"; a runtime such as
                // "45 min" is not an integer and leaves duration empty.
                duration = m >= 60 ? (m / 60) + "h " + (m % 60) + "m" : m + "m";
            }
        }
        String backdrop = "";
        // Only the first backdrop in the array is used.
        JSONArray arr = info.optJSONArray("backdrop_path");
        if (arr != null) {
            String res = arr.optString(0);
            if (res == null) res = "";
            backdrop = res;
        }
        String poster = info.optString("movie_image");
        if (StringsKt.isBlank(poster)) poster = info.optString("cover");
        String yt = info.optString("youtube_trailer");
        String trailerId = StringsKt.trim((CharSequence) yt).toString();
        String trailer = "";
        // Trailers end up as a YouTube link or as "".
        if (trailerId.length() != 0 && !trailerId.equalsIgnoreCase("null")) {
            if (!StringsKt.startsWith(trailerId, "http://", true) && !StringsKt.startsWith(trailerId, "https://", true)) {
                // A bare YouTube video id.
                if (Pattern.compile("[A-Za-z0-9_-]{6,20}").matcher(trailerId).matches()) {
                    trailer = "https://www.youtube.com/watch?v=" + trailerId;
                }
            } else {
                String host;
                try {
                    // The host is lower-cased for comparison, and a parse failure leaves it empty
                    // so the trailer is dropped.
                    String h = Uri.parse(trailerId).getHost();
                    if (h == null) {
                        h = "";
                    }
                    host = h.toLowerCase(Locale.ROOT);
                } catch (Throwable th) {
                    host = "";
                }
                // E.g. "m.youtube.com" passes through the suffix test, while "notyoutube.com"
                // fails because the suffix requires the leading dot.
                if (host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com")) {
                    trailer = trailerId;
                }
            }
        }
        return new MovieInfo(plot, cast, director, genre, releaseYear, rating, duration, backdrop, poster, trailer);
    }

    /**
     * Decodes with Base64.DEFAULT and trims the UTF-8 text; input that does not decode is returned
     * unchanged.
     */
    public static String decodeBase64(String s) {
        String result;
        try {
            byte[] decoded = Base64.decode(s, Base64.DEFAULT);
            result = StringsKt.trim((CharSequence) new String(decoded, StandardCharsets.UTF_8)).toString();
        } catch (Throwable th) {
            result = s;
        }
        return result;
    }

    /**
     * Reads the next token as a string; if that fails, e.g. for a JSON null or an object, the
     * value is skipped and "" is returned so the reader stays positioned after it.
     */
    public static final String readNullableString(XtreamApi api, JsonReader r) throws IOException {
        String value;
        try {
            value = r.nextString();
        } catch (Throwable th) {
            r.skipValue();
            value = "";
        }
        return value;
    }

    public static boolean isEpisodeObject(JSONObject item) {
        // && binds tighter than ||: episode_num or stream_id alone is enough, while id needs title
        // or container_extension as well, e.g. {"id":1} alone is false.
        return item.has("episode_num") || item.has("stream_id") || item.has("id") && (item.has("title") || item.has("container_extension"));
    }

    /**
     * Normalizes one season value to an array of episode objects, or returns null when none are
     * found.
     */
    public static JSONArray toEpisodeArray(Object raw) {
        if (raw instanceof JSONArray) {
            // Arrays are returned as they are, without checking their elements.
            return (JSONArray) raw;
        }
        if (raw instanceof JSONObject) {
            JSONObject obj = (JSONObject) raw;
            // A single episode object becomes a one-element array.
            if (isEpisodeObject(obj)) {
                return new JSONArray().put(raw);
            }
            // An object keyed by episode: collect its episode objects in key order.
            JSONArray merged = new JSONArray();
            Iterator<String> keys = obj.keys();
            ArrayList<String> keyList = new ArrayList<>();
            while (keys.hasNext()) {
                keyList.add(keys.next());
            }
            // Keys are ordered by ComparatorLambda(18) before their episodes are collected.
            Collections.sort(keyList, new ComparatorLambda(18));
            for (String key : keyList) {
                Object value = obj.opt(key);
                if (value instanceof JSONObject) {
                    if (isEpisodeObject((JSONObject) value)) {
                        merged.put(value);
                    }
                } else if (value instanceof JSONArray) {
                    JSONArray arr = (JSONArray) value;
                    int length = arr.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject e = arr.optJSONObject(i);
                        if (e != null) {
                            if (!isEpisodeObject(e)) {
                                e = null;
                            }
                            if (e != null) {
                                merged.put((Object) e);
                            }
                        }
                    }
                }
            }
            // An object that yields no episode objects falls through to null, and so does any
            // non-JSON value.
            if (merged.length() > 0) {
                return merged;
            }
        }
        return null;
    }

    public static String findSeason(String fallback, JSONArray episodes) {
        JSONObject sample = null;
        int length = episodes.length();
        for (int i = 0; i < length; i++) {
            // Only the first object element is sampled; later episodes are not checked.
            sample = episodes.optJSONObject(i);
            if (sample != null) {
                break;
            }
        }
        if (sample == null) {
            return fallback;
        }
        if (!sample.has("season")) {
            return fallback;
        }
        Object raw = sample.opt("season");
        // A numeric season is truncated to int, e.g. 2 or 2.0 gives "2".
        if (raw instanceof Number) {
            return String.valueOf(((Number) raw).intValue());
        }
        String season = sample.optString("season");
        // A blank or "null" season falls back to the caller's key.
        if (StringsKt.isBlank(season) || season.equals("null")) {
            season = null;
        }
        return season != null ? season : fallback;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The declared RuntimeException return type lets callers write "throw rethrow(t)", so the
        // compiler sees that path end; T is inferred as an unchecked type at each call site.
        throw (T) thrown;
    }
}
