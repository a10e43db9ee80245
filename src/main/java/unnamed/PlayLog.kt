package unnamed

/** The play log, filesDir/playlog.txt: its writers and readers hold lock. */
object PlayLog {
    @JvmField
    val lock = Any()
}
