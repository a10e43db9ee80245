/*
 * Reports async buffer support as unavailable: isAsyncSupported always returns false, whatever its
 * arguments.
 */
package unnamed;

import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

public abstract class MediaCodecHelper {
    public static boolean isAsyncSupported(
            MediaCodecAdapter codecAdapter,
            MediaCodecAdapter.OnBufferAvailableListener listener) {
        return false;
    }
}
