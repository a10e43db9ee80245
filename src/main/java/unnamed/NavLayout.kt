package unnamed

/** The account's own navigation entries, shown after the fixed ones. */
class NavLayout(@JvmField val items: List<Item>) {
    /** One entry: its label, and the folder of the operator's menu it opens (CustomMenuActivity's menu_root). */
    class Item(@JvmField val title: String, @JvmField val root: String)
}
