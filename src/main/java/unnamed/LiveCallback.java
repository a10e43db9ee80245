package unnamed;

import android.content.Intent;

import com.brivetor.player.ui.CustomMenuActivity;
import com.brivetor.player.ui.LiveActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** One-argument callbacks of {@link LiveActivity}'s lists and menus; {@code selector} picks which one runs. */
public final class LiveCallback extends Lambda implements Function1 {
    public final int selector;
    public final LiveActivity activity;

    public LiveCallback(LiveActivity activity, int i) {
        super(1);
        this.selector = i;
        this.activity = activity;
    }

    // Virtual categories are never locked; a real one is when CategoryLocks says so.
    private static boolean isLocked(LiveActivity activity, String categoryId) {
        return !LiveActivity.SPECIAL_CATEGORIES.contains(categoryId)
                && activity.categoryLocks.isCategoryLocked(ContentKind.LIVE, categoryId);
    }

    @Override
    public final Object invoke(Object obj) {
        LiveActivity activity = this.activity;
        // Each selector expects one argument type: a category for 1 to 3, a channel for 4 to 8, a
        // custom navigation entry for 9 and 10.
        switch (this.selector) {
            case 1: {
                // A category chosen; on TV the channel list then takes focus.
                ZapperChannel category = (ZapperChannel) obj;
                activity.selectCategory(category.id, activity.isTv);
                return Unit.INSTANCE;
            }
            case 2: {
                // A category row focused on TV opens it, except the guide (a screen of its own), a
                // locked one (which waits for a click and the PIN) and the one already open.
                ZapperChannel category = (ZapperChannel) obj;
                if (activity.isTv && !Checks.same(category.id, activity.current_cat)
                        && !Checks.same(category.id, "__guide__") && !isLocked(activity, category.id)) {
                    activity.selectCategory(category.id, false);
                }
                return Unit.INSTANCE;
            }
            case 3:
                // The lock badge.
                return isLocked(activity, ((ZapperChannel) obj).id);
            case 4: {
                // A channel clicked: in "Rever TV" its guide opens in catch-up mode, elsewhere the player.
                Channel channel = (Channel) obj;
                if (Checks.same(activity.current_cat, "__catchup__")) {
                    activity.openGuide(channel, true);
                } else {
                    activity.playChannel(channel);
                }
                return Unit.INSTANCE;
            }
            case 5:
                // A long click adds the channel to, or removes it from, the favourites.
                activity.toggleFavourite((Channel) obj, "Favoritos");
                return Boolean.TRUE;
            case 6:
                // A focused row tunes its channel.
                activity.setCurrentChannel((Channel) obj, false);
                return Unit.INSTANCE;
            case 7:
                return activity.library.isFavourite((Channel) obj);
            case 8:
                return activity.categoryPrefs.isEpgDisabled((Channel) obj);
            default: {
                // 9 and 10: a custom navigation entry opens its folder of the operator's menu.
                NavLayout.Item item = (NavLayout.Item) obj;
                activity.startActivity(new Intent(activity, CustomMenuActivity.class).putExtra("menu_root", item.root));
                return Unit.INSTANCE;
            }
        }
    }
}
