/*
 * Stand-in for libVLC's org.videolan.libvlc.Media (see LibVLC): a media is just its URL here.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void release() {
    }
}
