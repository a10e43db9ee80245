/*
 * Decodes MPEG audio for media3's SimpleDecoder using JLayer, turning each input buffer into one
 * output buffer of 16-bit PCM. decode wraps decodeInto, turning any throw into a DecoderException
 * and logging only the first failure. decodeInto keeps one Decoder and one Bitstream across
 * buffers and swaps each buffer's bytes in through pending. It reads frames until none remain or
 * one fails, then copies every frame's samples into the output in order. channelCount and
 * sampleRate are volatile and take the values of the last frame that produced samples.
 */
package unnamed

import androidx.media3.decoder.DecoderException
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.SimpleDecoder
import androidx.media3.decoder.SimpleDecoderOutputBuffer
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteOrder
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import java.util.Arrays

class Mp2Decoder(
  inputBuffers: Array<DecoderInputBuffer>,
  outputBuffers: Array<SimpleDecoderOutputBuffer>,
) : SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException>(
  inputBuffers,
  outputBuffers,
) {
  override fun getName(): String = "Mp2Decoder"
  @Volatile
  var channelCount: Int = 0
  @Volatile
  var sampleRate: Int = 0

  override fun createInputBuffer(): DecoderInputBuffer =
    DecoderInputBuffer(
      DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL,
    )

  override fun createOutputBuffer(): SimpleDecoderOutputBuffer =
    SimpleDecoderOutputBuffer(
      { releaseOutputBuffer(it) }
    )

  override fun createUnexpectedDecodeException(
    error: Throwable,
  ): DecoderException =
    DecoderException(
      "Unexpected mp2 decode error",
      error,
    )

  var decoder: Decoder? = null
  // JLayer's layer decoder reads every frame from the Bitstream it first decoded, so a Decoder
  // keeps one Bitstream, which reads each input buffer in turn from [pending].
  private var bitstream: Bitstream? = null
  private var pending = ByteArrayInputStream(ByteArray(0))
  /**
   * The Bitstream keeps reading through this fixed stream, so replacing pending changes its bytes
   * without building a new Bitstream.
   */
  private val feed = object : InputStream() {
    override fun read() = pending.read()
    override fun read(b: ByteArray, off: Int, len: Int) = pending.read(b, off, len)
  }
  @Volatile
  var outputSkipped: Boolean = false

  override fun decode(
    inputBuffer: DecoderInputBuffer,
    outputBuffer: SimpleDecoderOutputBuffer,
    reset: Boolean,
  ): DecoderException? {
    return try {
      decodeInto(
        inputBuffer,
        outputBuffer,
        reset,
      )
      null
    } catch (error: Throwable) {
      // The flag only limits logging; it is never cleared here, so later failures still return
      // exceptions but are not logged.
      if (!outputSkipped) {
        outputSkipped = true
        AppLog.log(
          "mp2 decoder failed: ${
            AppLog.describe(error)
          }",
        )
      }
      DecoderException(
        "mp2 decoder failed",
        error,
      )
    }
  }

  fun decodeInto(
    inputBuffer: DecoderInputBuffer,
    outputBuffer: SimpleDecoderOutputBuffer,
    reset: Boolean,
  ) {
    // Clearing decoder makes the next step build a fresh Decoder and Bitstream, dropping any state
    // carried from earlier buffers.
    if (reset) {
      decoder = null
    }
    val activeDecoder =
      decoder ?: Decoder().also {
        decoder = it
        bitstream = Bitstream(feed)
      }
    val buffer =
      inputBuffer.data ?: return
    val input =
      ByteArray(
        buffer.remaining(),
      )
    buffer.get(input)
    val pcmChunks = ArrayList<ShortArray>(2)
    var totalSamples = 0
    pending = ByteArrayInputStream(input)
    val bitstream = checkNotNull(bitstream)
    try {
      try {
        while (true) {
          val header =
            bitstream.readFrame() ?: break
          val decoded =
            activeDecoder.decodeFrame(
              header,
              bitstream,
            ) as SampleBuffer
          val samples =
            decoded.bufferLength
          if (samples > 0) {
            channelCount =
              decoded.channelCount
            sampleRate =
              decoded.sampleFrequency
            val pcm =
              Arrays.copyOf(
                decoded.buffer,
                samples,
              )
            pcmChunks +=
              pcm
            totalSamples += samples
          }
          bitstream.closeFrame()
        }
      } catch (ignored: Exception) {
        // a broken frame ends decoding; the frames read so far are kept
      }
    } finally {
      // The next buffer starts a new frame.
      bitstream.closeFrame()
    }
    // A buffer holding no complete frame, or only frames that failed, yields no samples, and its
    // output is skipped.
    if (totalSamples == 0) {
      outputBuffer.shouldBeSkipped = true
      return
    }
    // Each sample is a 16-bit short, so the byte size is twice the count; for example, 2304
    // samples need 4608 bytes.
    outputBuffer
      .init(
        inputBuffer.timeUs,
        totalSamples * 2,
      )
      .order(
        ByteOrder.nativeOrder(),
      )
      .asShortBuffer()
      .apply {
        // Chunks go in frame order and fill exactly totalSamples shorts.
        pcmChunks.forEach { put(it) }
      }
  }
}
