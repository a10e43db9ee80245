package unnamed

import android.view.View
import android.widget.PopupMenu
import com.brivetor.player.ui.LiveActivity

object Helpers {
    /** The finished list; it is handed on as built. */
    @JvmStatic
    fun build(items: ItemListBuilder): ItemListBuilder = items

    @JvmStatic
    fun <T> singletonList(item: T): List<T> = listOf(item)

    /** The live screen's actions, in the order of the menu's entries. */
    @JvmField
    val ACTIONS = listOf("Atualizar lista", "Ordenar canais", "Guia TV", "Rever TV", "Favorito", "Pesquisar", "Ecrã múltiplo")

    /**
     * The live screen's action menu (the red key on TV), anchored on a view; the chosen entry's
     * index in ACTIONS goes to onChoice.
     */
    @JvmStatic
    fun showActionMenu(activity: LiveActivity, anchor: View, onChoice: (Int) -> Unit) {
        val menu = PopupMenu(activity, anchor)
        ACTIONS.forEachIndexed { index, title -> menu.menu.add(0, index, index, title) }
        menu.setOnMenuItemClickListener { item ->
            onChoice(item.itemId)
            true
        }
        menu.show()
    }
}
