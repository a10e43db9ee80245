/*
 * Passes a PopupWindow's dismiss event on to its owner by calling owner.dismiss().
 */
package unnamed;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final PopupOwner owner;

    public PopupDismissListener(PopupOwner popupOwner) {
        this.owner = popupOwner;
    }

    @Override
    public final void onDismiss() {
        owner.dismiss();
    }
}
