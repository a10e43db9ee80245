package unnamed;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.UncheckedIOException;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** List-element parsers used by {@link XtreamApi#fetchCatalog}; {@code selector} picks which one runs. */
public final class ParserLambda implements Function1<JsonReader, ZapperChannel> {
    public final int selector;
    public final XtreamApi api;

    public ParserLambda(int i, XtreamApi api) {
        this.selector = i;
        this.api = api;
    }

    @Override
    public final ZapperChannel invoke(JsonReader r) {
        try {
            switch (this.selector) {
                case 8: {
                    // One category of get_*_categories. Other fields (parent_id) are skipped.
                    String id = "";
                    String name = "";
                    r.beginObject();
                    while (r.hasNext()) {
                        String field = r.nextName();
                        if (field.equals("category_id")) {
                            id = XtreamApi.readNullableString(api, r);
                        } else if (field.equals("category_name")) {
                            name = XtreamApi.readNullableString(api, r);
                        } else {
                            r.skipValue();
                        }
                    }
                    r.endObject();
                    // A category without an id is dropped.
                    if (StringsKt.isBlank(id)) return null;
                    // Xtream sends no adult flag, so it is read from the name ("Adultos", "XXX",
                    // "+18", "18+").
                    String plain = TextUtils.join(" ", ResourceCloser.splitTerms(name));
                    boolean adult = plain.contains("adult") || plain.contains("xxx") || name.contains("+18") || name.contains("18+");
                    return new ZapperChannel(id, name, "", adult);
                }
                default:
                    throw new IllegalStateException("selector " + this.selector);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
