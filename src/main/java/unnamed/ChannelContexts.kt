package unnamed

import android.content.Context
import java.util.UUID

/**
 * Hands a list of channels to the next screen: put returns a token for the "channelContextToken"
 * extra and get returns the list for it while the process lives.
 */
object ChannelContexts {
    private val lists = HashMap<String, List<Channel>>()

    @JvmStatic
    @Synchronized
    fun put(context: Context, channels: List<Channel>): String {
        val token = UUID.randomUUID().toString()
        lists[token] = ArrayList(channels)
        return token
    }

    @JvmStatic
    @Synchronized
    fun get(token: String?): List<Channel>? = if (token.isNullOrBlank()) null else lists[token]
}
