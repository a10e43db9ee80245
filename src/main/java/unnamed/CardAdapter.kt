package unnamed

/** A card grid that is told which card has focus (FocusChangeHandler event 0). */
interface CardAdapter {
    fun onItemFocused(position: Int)
}
