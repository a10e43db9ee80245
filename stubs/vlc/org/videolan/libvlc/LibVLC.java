/*
 * Stand-in for libVLC's org.videolan.libvlc.LibVLC (the VLC engine, native code that cannot run
 * on this JVM): only the calls VlcPlayerActivity makes. Compiled into the app from stubs/vlc by
 * the pom's build-helper source "vlc-stand-in"; see MediaPlayer for what it does.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options;
    }

    public void release() {
    }
}
