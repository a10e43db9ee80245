package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

@Volatile private var choreographer: Choreographer? = null

/** Wrapper around an async handler on the main looper; null when it cannot be created. */
private val mainHandler: HandlerDispatcher? =
  runCatching { createMainHandler(Looper.getMainLooper()).asCoroutineDispatcher() }.getOrNull()

/**
 * Reflection failures other than NoSuchMethodException propagate. mainHandler's runCatching turns
 * them into null.
 */
fun createMainHandler(mainLooper: Looper): Handler {
  // Async handler: createAsync on API 28+, otherwise the hidden (Looper, Callback, boolean)
  // constructor, falling back to a plain Handler when that constructor is missing.
  return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
    Handler::class.java
      .getDeclaredMethod("createAsync", Looper::class.java)
      .invoke(null, mainLooper) as Handler
  } else {
    try {
      Handler::class.java
        .getDeclaredConstructor(
          Looper::class.java,
          Handler.Callback::class.java,
          Boolean::class.javaPrimitiveType!!,
        )
        .newInstance(mainLooper, null, true)
    } catch (e: NoSuchMethodException) {
      Handler(mainLooper)
    }
  }
}
