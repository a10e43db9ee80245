package unnamed

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

class BitmapTransformContinuation(
  private val loader: ImageEngine,
  private val drawableResult: DrawableResult,
  private val initialOptions: ImageOptions,
  private val transformations: List<Any?>,
  private val displayOptions: ImageEventListener,
  private val contextWrapper: LoadRequest
) {

  suspend fun invoke(scope: CoroutineScope): DrawableResult {
    val drawable = drawableResult.drawable

    // reuse the bitmap only when its config is one of the supported ones
    val bitmap: Bitmap =
      if (drawable is BitmapDrawable &&
        (drawable.bitmap.config ?: Bitmap.Config.ARGB_8888) in SafeBitmapConfigs.configs
      ) {
        // A bitmap with a null config is treated as ARGB_8888 in the check above.
        drawable.bitmap
      } else {
        // Other drawables, and bitmaps with other configs, are redrawn at the requested config and
        // size.
        DrawableBitmaps.convert(
          drawable,
          initialOptions.config,
          initialOptions.size,
          initialOptions.scale,
          initialOptions.allowInexactSize
        )
      }

    var input = bitmap
    var index = 0
    val count = transformations.size

    while (index < count) {
      // Every item must be a BitmapTransformation, or the cast throws ClassCastException.
      val transformation = transformations[index] as BitmapTransformation
      input = transformation.transform(input, initialOptions.size)
      // Cancellation is checked after each transformation, so a cancelled load stops between
      // steps.
      scope.coroutineContext.ensureActive()
      index++
    }

    // The sampled flag, data source and cache key are kept from the original result.
    return DrawableResult(
      BitmapDrawable(contextWrapper.context.resources, input),
      drawableResult.isSampled,
      drawableResult.dataSource,
      drawableResult.cacheKey
    )
  }
}
