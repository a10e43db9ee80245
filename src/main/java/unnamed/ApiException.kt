package unnamed

/** A refusal from the server whose message can be shown to the user as it is. */
class ApiException(message: String) : RuntimeException(message)
