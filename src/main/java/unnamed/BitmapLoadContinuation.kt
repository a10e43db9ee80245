package unnamed

import android.graphics.Bitmap
import coil.EventListener
import coil.annotation.ExperimentalCoilApi
import coil.intercept.Interceptor
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.size.Size

/**
 * Runs the stages from index 0 and flags whether a bitmap was given.
 */
suspend fun loadBitmap(scope: ImageRequest, repository: LoaderStages, config: Size, options: EventListener, bitmap: Bitmap?): Any? = LoadChain(
  scope,
  repository.stages,
  0,
  scope,
  config,
  options,
  bitmap != null,
).proceed(scope)

/** Stands in for the private interceptor list of coil's RealImageLoader, which ends with its engine. */
class LoaderStages(@JvmField val stages: List<Interceptor>)

/**
 * Stands in for coil's internal RealInterceptorChain: each proceed hands the request to the stage
 * at index, with a chain that points at the next one.
 */
class LoadChain(
  private val initialRequest: ImageRequest,
  private val interceptors: List<Interceptor>,
  private val index: Int,
  override val request: ImageRequest,
  override val size: Size,
  private val eventListener: EventListener,
  private val isPlaceholderCached: Boolean,
) : Interceptor.Chain {
  @OptIn(ExperimentalCoilApi::class)
  override fun withRequest(request: ImageRequest) =
    LoadChain(initialRequest, interceptors, index, request, size, eventListener, isPlaceholderCached)

  override fun withSize(size: Size) =
    LoadChain(initialRequest, interceptors, index, request, size, eventListener, isPlaceholderCached)

  override suspend fun proceed(request: ImageRequest): ImageResult =
    interceptors[index].intercept(LoadChain(initialRequest, interceptors, index + 1, request, size, eventListener, isPlaceholderCached))
}
