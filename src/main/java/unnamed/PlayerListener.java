package unnamed;

import android.content.Context;

public interface PlayerListener {
    void initialize(Context context, hu activity);
    void release();
    boolean isReady();

    boolean canHandle(mu request);
    boolean isSupported(mu request);

    void onPlaybackChanged(hu activity, boolean isPlaying);
    boolean onError(EG context);

    void addListener(Au callback);
}
