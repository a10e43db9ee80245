/*
 * Turns one JSON object of an Xtream catalogue array into a Channel, reading it field by field
 * with a streaming JsonReader. Only selector 4 parses; any other selector throws. The reader must
 * be positioned at the object's start, and the parser consumes the object through its closing
 * brace so the caller can read the next element. A null result marks an element to drop.
 * IOException is rethrown unchecked because Function1.invoke cannot declare checked exceptions.
 */
package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.io.UncheckedIOException;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Item parsers used by {@link XtreamApi#fetchCatalog}; {@code selector} picks which one runs. */
public final class ItemParserLambda implements Function1<JsonReader, Channel> {
    public final XtreamApi api;
    public final ContentKind kind;
    /**
     * Only 4 is handled; any other value makes invoke throw IllegalStateException.
     */
    public final int selector;

    public ItemParserLambda(XtreamApi api, ContentKind kind, int i) {
        this.api = api;
        this.kind = kind;
        this.selector = i;
    }

    @Override
    public final Channel invoke(JsonReader r) {
        try {
            switch (this.selector) {
                case 4: {
                    // One element of get_live_streams, get_vod_streams or get_series. Series use
                    // series_id, cover and last_modified where streams use stream_id, stream_icon
                    // and added. Numbers may come as strings; anything unreadable counts as 0.
                    String id = "";
                    String name = "";
                    String icon = "";
                    String extension = "";
                    String archive = "";
                    String added = "";
                    String categoryId = "";
                    String num = "";
                    r.beginObject();
                    while (r.hasNext()) {
                        // Both id keys write the same variable, so if an object had both, the one
                        // read later wins. The icon and added pairs below work the same way.
                        switch (r.nextName()) {
                            case "stream_id":
                            case "series_id":
                                id = XtreamApi.readNullableString(api, r);
                                break;
                            case "name":
                                name = XtreamApi.readNullableString(api, r);
                                break;
                            case "stream_icon":
                            case "cover":
                                icon = XtreamApi.readNullableString(api, r);
                                break;
                            case "container_extension":
                                extension = XtreamApi.readNullableString(api, r);
                                break;
                            case "tv_archive_duration":
                                archive = XtreamApi.readNullableString(api, r);
                                break;
                            case "added":
                            case "last_modified":
                                added = XtreamApi.readNullableString(api, r);
                                break;
                            case "category_id":
                                categoryId = XtreamApi.readNullableString(api, r);
                                break;
                            case "num":
                                num = XtreamApi.readNullableString(api, r);
                                break;
                            default:
                                // Unknown keys are skipped so the reader stays aligned on the next
                                // name; otherwise nextName would meet a value and fail.
                                r.skipValue();
                        }
                    }
                    // Consuming the closing brace here leaves the reader at the next array
                    // element.
                    r.endObject();
                    // An element without an id is skipped.
                    if (StringsKt.isBlank(id)) return null;
                    // Live streams are always played as .ts; movies default to mp4.
                    if (kind == ContentKind.LIVE) {
                        // Whatever extension the server sent for a live stream is overwritten.
                        extension = "ts";
                    } else if (kind == ContentKind.MOVIE && StringsKt.isBlank(extension)) {
                        extension = "mp4";
                    }
                    // toIntOrNull and toLongOrNull return null for text that is not a number or
                    // does not fit. For example, an archive of "7" gives 7, while "abc" or
                    // "3000000000" gives null, which becomes 0.
                    Integer archiveDays = StringsKt.toIntOrNull(archive);
                    Long addedValue = StringsKt.toLongOrNull(added);
                    Integer number = StringsKt.toIntOrNull(num);
                    return new Channel(id, name, icon, kind, extension, archiveDays != null ? archiveDays : 0,
                            addedValue != null ? addedValue : 0L, categoryId, number != null ? number : 0);
                }
                default:
                    // Reached only when the lambda was built with a selector other than 4.
                    throw new IllegalStateException("selector " + this.selector);
            }
        } catch (IOException e) {
            // UncheckedIOException keeps the original IOException as its cause, so callers can
            // still inspect it.
            throw new UncheckedIOException(e);
        }
    }
}
