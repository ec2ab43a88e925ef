/*
 * Contract for a playback engine: playlist navigation, play, pause, stop and seek control, state
 * queries, and attaching a listener and an optional StreamProxy for streaming.
 */
package com.renrolin.huitailangstory.music;

import com.renrolin.huitailangstory.model.Playlist;

public interface PlayerEngine {
    int getCurrSeconds();
    Playlist getPlaylist();
    int getProxyPort();
    StreamProxy getProxyServer();
    boolean isPlaying();
    boolean isPlayingLocal();
    void next();
    void openPlaylist(Playlist playlist);
    void pause();
    void play();
    void prev();
    void seekTo(int secs);
    void setListener(PlayerEngineListener listener);
    void setProxyServer(StreamProxy proxy);
    void skipTo(int position);
    void stop();
    boolean useProxy();
}
