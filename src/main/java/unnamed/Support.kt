package unnamed

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope

object Support {
    /** The screen's lifecycleScope: its jobs end when the screen is destroyed. */
    @JvmStatic
    fun scope(owner: LifecycleOwner): CoroutineScope = owner.lifecycleScope

    @JvmStatic
    fun clamp(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)
}
