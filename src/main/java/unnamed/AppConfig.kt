package unnamed

/** The app's fixed configuration (the Kotlin pieces call it Config). */
object AppConfig {
    @JvmField val brandName: String = Prefs.appName()

    /** "bottom": phones get the bottom bar, and the side drawer only in landscape; "sidebar": always the drawer. */
    @JvmField val navMode: String = "bottom"
}
