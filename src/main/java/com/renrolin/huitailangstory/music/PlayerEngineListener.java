/*
 * Callbacks an engine sends about buffering, progress, track changes, pause, stop and errors given
 * as string resource ids; onTrackStart's result can refuse a start.
 */
package com.renrolin.huitailangstory.music;

import com.renrolin.huitailangstory.model.MediaEntity;

public interface PlayerEngineListener {
    void onTrackBuffering(int percent);
    void onTrackChanged(MediaEntity media);
    void onTrackPause();
    void onTrackProgress(int currentSecond, int durationSecond);
    boolean onTrackStart();
    void onTrackStop();
    void onTrackStreamError(int errorResourceId);
}
