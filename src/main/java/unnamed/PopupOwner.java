package unnamed;

/** What owns a popup window and closes itself when that window is dismissed. */
public interface PopupOwner {
    void dismiss();
}
