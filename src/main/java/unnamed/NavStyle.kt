package unnamed

/** Where the navigation entries sit: the TV rail, the side drawer or the phone's bottom bar. */
enum class NavStyle { RAIL, SIDE, PHONE }
