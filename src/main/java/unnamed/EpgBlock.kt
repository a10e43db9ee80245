package unnamed

/**
 * The tag of a progress bar in a guide row: the part of the programme the row shows (start and
 * end in epoch seconds) and the width of its block in px, which the bar fills as time passes.
 */
class EpgBlock(@JvmField val start: Long, @JvmField val end: Long, @JvmField val width: Int)
