package unnamed

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import coil.decode.DecodeResult
import coil.decode.ExifOrientationPolicy
import coil.decode.ImageSource
import coil.request.Options
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore

class V5(@JvmField val a: ImageSource, @JvmField val b: Options, c: Semaphore, @JvmField val d: ExifOrientationPolicy) {
    @JvmField
    val c: Semaphore = c

    /**
     * c.release() in finally always follows c.acquire(), even if the block throws or is cancelled.
     */
    suspend fun a(): DecodeResult {
        c.acquire()
        try {
            return runInterruptible(block = U5(0, this) as () -> DecodeResult)
        } finally {
            c.release()
        }
    }
}

/**
 * Stands in for the private decode of coil's BitmapFactoryDecoder, run by a() above: decodes the
 * source's bytes with BitmapFactory at the options' config, without exif handling.
 */
class U5(private val kind: Int, private val decoder: V5) : () -> DecodeResult {
    override fun invoke(): DecodeResult {
        val options = BitmapFactory.Options().apply { inPreferredConfig = decoder.b.config }
        val bitmap = decoder.a.source().use { BitmapFactory.decodeStream(it.inputStream(), null, options) }
            ?: throw IllegalStateException("BitmapFactory returned a null bitmap.")
        return DecodeResult(BitmapDrawable(decoder.b.context.resources, bitmap), options.inSampleSize > 1)
    }
}
