/*
 * Starts a delayed, muted live preview of a channel in the inline player view. One ExoPlayer is
 * built on first use, stored on the activity and attached to the view, and every later call reuses
 * it and swaps its media item. The URL comes from api, and the live offsets depend on the
 * low-latency preference and on whether the device is a TV.
 */
package unnamed

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.delay

/**
 * Muted preview of a channel in the inline player view.
 *
 * - Waits 1.5 s and only continues if the channel is still the current one.
 * - Creates the preview ExoPlayer on first use.
 */
internal suspend fun LiveActivity.livePlayerStartJob(ch: Channel) {
    delay(1500)
    // A newer selection made during the delay changes current, so the stale preview is dropped
    // here.
    if (current?.id != ch.id) return
    // Without a preview view there is nothing to show, so no player is created.
    val pv = preview_view ?: return

    val player = this.player ?: run {
        val dsf = HttpFactories.create(25_000L, UserAgents.userAgent(this, AppConfig.brandName))
        // The four values are minimum buffer, maximum buffer, buffer before starting and buffer
        // after a rebuffer, all larger on TV; the time limits take priority over byte-size limits.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (isTv) 8_000 else 4_000,
                if (isTv) 28_000 else 20_000,
                if (isTv) 550 else 400,
                if (isTv) 1_500 else 1_000
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        ExoPlayer.Builder(this, FallbackRenderersFactory(this).setEnableDecoderFallback(true))
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(DefaultDataSource.Factory(this, dsf)))
            .build()
            .apply {
                // The volume is set here for a new player and again below for a reused one.
                volume = 0f
                addListener(PlaybackListener(this@livePlayerStartJob))
                addAnalyticsListener(PlayerAnalytics(this@livePlayerStartJob))

            }.also { this.player = it; pv.player = it }
    }

    // preview_id is set before the stream URL is fetched and the item is loaded.
    preview_id = ch.id
    val url = api.getStreamUrl(ch)
    val mi = MediaItem.Builder()
        .setUri(url)
        .apply {
            // The query string is cut off before the suffix check, so "live/1.ts?token=x" is still
            // given the MPEG-TS type.
            if (url.substringBefore('?').endsWith(".ts")) setMimeType(MimeTypes.VIDEO_MP2T)
        }
        .setLiveConfiguration(
            MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(
                    when {
                        // Minimum offset is half the target and maximum is double, e.g. 8_000
                        // gives 4_000 to 16_000 ms; playback speed may drift between 0.98 and 1.04
                        // to hold the target.
                        prefs.isLowLatencyEnabled -> 4_000
                        isTv -> 12_000
                        else -> 8_000
                    }
                )
                .setMinOffsetMs((if (prefs.isLowLatencyEnabled) 4_000L else if (isTv) 12_000L else 8_000L) / 2)
                .setMaxOffsetMs((if (prefs.isLowLatencyEnabled) 4_000L else if (isTv) 12_000L else 8_000L) * 2)
                .setMinPlaybackSpeed(0.98f)
                .setMaxPlaybackSpeed(1.04f)
                .build()
        )
        .apply {
            val metadata = MediaMetadata.Builder()
                .setTitle(ch.name.ifBlank { null })
                .setArtist(AppConfig.brandName.ifBlank { null })
                .also { builder ->
                    ch.logo
                        .takeIf { it.startsWith("http://") || it.startsWith("https://") }
                        ?.let { builder.setArtworkUri(Uri.parse(it)) }
                }
                .build()
            setMediaMetadata(metadata)
        }
        .build()

    player.volume = 0f
    player.setMediaItem(mi)
    player.playWhenReady = true
    // Replacing the item and preparing again restarts the reused player on the new channel.
    player.prepare()
}
