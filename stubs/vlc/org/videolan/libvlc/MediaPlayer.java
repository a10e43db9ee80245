/*
 * Stand-in for libVLC's org.videolan.libvlc.MediaPlayer (see LibVLC). It decodes nothing: play()
 * opens the media's URL over HTTP on a thread and reports, on the main thread as libVLC does,
 * Opening, then Playing when the server answers 2xx with media (video/..., audio/...,
 * application/octet-stream or an HLS list) and EncounteredError otherwise (no answer, another
 * status, another content type).
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public static final int EncounteredError = 0x10a;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Media media;
    private EventListener listener;
    private volatile int generation;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void play() {
        final int playing = ++generation;
        final String url = media.getUri().toString();
        post(playing, Event.Opening);
        Thread thread = new Thread(() -> post(playing, opens(url) ? Event.Playing : Event.EncounteredError), "vlc-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        generation++;
        post(generation, Event.Stopped);
    }

    public void release() {
        generation++;
        listener = null;
    }

    private static boolean opens(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                int code = connection.getResponseCode();
                String type = String.valueOf(connection.getContentType()).toLowerCase();
                if (code / 100 != 2) return false;
                try (InputStream in = connection.getInputStream()) {
                    in.read(new byte[188]);
                }
                return type.startsWith("video/") || type.startsWith("audio/") || type.startsWith("application/octet-stream")
                        || type.contains("mpegurl");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    // Events of an earlier play() or after stop()/release() are not delivered.
    private void post(int playing, int type) {
        main.post(() -> {
            EventListener l = listener;
            if (l != null && playing == generation) l.onEvent(new Event(type));
        });
    }
}
