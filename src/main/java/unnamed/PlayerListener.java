/*
 * Interface whose methods take appcompat menu types: initialize and release, a readiness query,
 * and two boolean checks on a MenuItemImpl. It also has playback-change and error callbacks and
 * registers a MenuPresenter.Callback.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;

public interface PlayerListener {
    void initialize(Context context, MenuBuilder activity);
    void release();
    boolean isReady();

    boolean canHandle(MenuItemImpl request);
    boolean isSupported(MenuItemImpl request);

    void onPlaybackChanged(MenuBuilder activity, boolean isPlaying);
    boolean onError(SubMenuBuilder context);

    void addListener(MenuPresenter.Callback callback);
}
