package unnamed

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.graphics.drawable.toBitmap
import coil.EventListener
import coil.decode.DataSource
import coil.intercept.Interceptor
import coil.request.ImageRequest
import coil.request.Options
import coil.size.Dimension
import coil.size.Scale
import coil.size.Size
import coil.transform.Transformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

class BitmapTransformContinuation(
  private val loader: Interceptor,
  private val drawableResult: DrawableResult,
  private val initialOptions: Options,
  private val transformations: List<Any?>,
  private val displayOptions: EventListener,
  private val contextWrapper: ImageRequest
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
      val transformation = transformations[index] as Transformation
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

/** Stands in for coil's internal EngineInterceptor.ExecuteResult: a drawable and where it came from. */
class DrawableResult(
  val drawable: Drawable,
  val isSampled: Boolean,
  val dataSource: DataSource,
  val cacheKey: String?,
)

/** Stands in for coil's internal set of bitmap configs that transformations accept. */
object SafeBitmapConfigs {
  val configs: Set<Bitmap.Config> =
    if (Build.VERSION.SDK_INT >= 26) setOf(Bitmap.Config.ARGB_8888, Bitmap.Config.RGBA_F16)
    else setOf(Bitmap.Config.ARGB_8888)
}

/**
 * Stands in for coil's internal DrawableUtils.convertToBitmap: draws the drawable at the requested
 * pixel size, or at its own size (512 when it has none), with core-ktx.
 */
object DrawableBitmaps {
  fun convert(drawable: Drawable, config: Bitmap.Config, size: Size, scale: Scale, allowInexactSize: Boolean): Bitmap =
    drawable.toBitmap(
      (size.width as? Dimension.Pixels)?.px ?: drawable.intrinsicWidth.takeIf { it > 0 } ?: 512,
      (size.height as? Dimension.Pixels)?.px ?: drawable.intrinsicHeight.takeIf { it > 0 } ?: 512,
      config,
    )
}
