package unnamed

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import coil.decode.DecodeResult
import coil.decode.ExifOrientationPolicy
import coil.decode.ImageSource
import coil.request.Options
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore

class BitmapFactoryDecoder(@JvmField val source: ImageSource, @JvmField val options: Options, parallelismLock: Semaphore, @JvmField val exifOrientationPolicy: ExifOrientationPolicy) {
    @JvmField
    val parallelismLock: Semaphore = parallelismLock

    /**
     * parallelismLock.release() in finally always follows parallelismLock.acquire(), even if the
     * block throws or is cancelled.
     */
    suspend fun decode(): DecodeResult {
        parallelismLock.acquire()
        try {
            return runInterruptible(block = DecodeBlock(0, this))
        } finally {
            parallelismLock.release()
        }
    }
}

/**
 * Stands in for coil's private decode, run by decode() above: decodes the source's bytes with
 * BitmapFactory at the options' config, without exif handling.
 */
class DecodeBlock(private val kind: Int, private val decoder: BitmapFactoryDecoder) : () -> DecodeResult {
    override fun invoke(): DecodeResult {
        val options = BitmapFactory.Options().apply { inPreferredConfig = decoder.options.config }
        val bitmap = decoder.source.source().use { BitmapFactory.decodeStream(it.inputStream(), null, options) }
            ?: throw IllegalStateException("BitmapFactory returned a null bitmap.")
        return DecodeResult(BitmapDrawable(decoder.options.context.resources, bitmap), options.inSampleSize > 1)
    }
}
