package unnamed

import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Util
import androidx.media3.decoder.CryptoConfig
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.SimpleDecoderOutputBuffer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DecoderAudioRenderer

/** Plays MPEG layer II audio through Mp2Decoder, as 16-bit PCM. */
class Mp2AudioRenderer(handler: Handler, listener: AudioRendererEventListener, sink: AudioSink) :
    DecoderAudioRenderer<Mp2Decoder>(handler, listener, sink) {

    override fun getName(): String = "Mp2AudioRenderer"

    override fun supportsFormatInternal(format: Format): Int =
        if (format.sampleMimeType == MimeTypes.AUDIO_MPEG_L2) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_TYPE

    // The decoder fills both arrays with its own buffers; 16 of each keep a few frames in flight.
    @Suppress("UNCHECKED_CAST")
    override fun createDecoder(format: Format, cryptoConfig: CryptoConfig?): Mp2Decoder =
        Mp2Decoder(
            arrayOfNulls<DecoderInputBuffer>(16) as Array<DecoderInputBuffer>,
            arrayOfNulls<SimpleDecoderOutputBuffer>(16) as Array<SimpleDecoderOutputBuffer>,
        )

    // Asked once the first frame is decoded, when the decoder knows the channels and rate.
    override fun getOutputFormat(decoder: Mp2Decoder): Format =
        Util.getPcmFormat(C.ENCODING_PCM_16BIT, decoder.channelCount, decoder.sampleRate)
}
