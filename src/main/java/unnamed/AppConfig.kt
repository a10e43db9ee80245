package unnamed

/** The app's fixed configuration (the Kotlin pieces call it Config). */
object AppConfig {
    @JvmField val brandName: String = Prefs.appName()
}
