package unnamed

import android.graphics.Bitmap

/**
 * Runs the stages from index 0 and flags whether a bitmap was given.
 */
suspend fun loadBitmap(scope: CoroutineScope2, repository: ImageLoader, config: ProfileConfig, options: DisplayOptions, bitmap: Bitmap?): Any? = LoadChain(
  scope,
  repository.stages,
  0,
  scope,
  config,
  options,
  bitmap != null,
).proceed(scope)
