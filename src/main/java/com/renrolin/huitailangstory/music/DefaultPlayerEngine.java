/*
 * Plays the selected track of a Playlist through one MediaPlayer subclass at a time. It prefers a
 * copy in the app directory and otherwise streams an http URL, optionally through a local
 * StreamProxy. play() builds or rebuilds the player when the selection changes and prepares it
 * asynchronously; it then starts the player directly or leaves the playAfterPrepare flag for the
 * prepared callback. Completion advances with next(), errors report, stop and count failures, and
 * a one-second handler task reports progress and buffering to the listener. setListener must be
 * called before play(), and openPlaylist with a non-empty list before any navigation.
 */
package com.renrolin.huitailangstory.music;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.renrolin.huitailangstory.AppConstants;
import com.renrolin.huitailangstory.R;
import com.renrolin.huitailangstory.StoryApplication;
import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.model.Playlist;
import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.LogUtil;
import com.renrolin.huitailangstory.util.Utility;

import java.io.File;
import java.io.IOException;

public class DefaultPlayerEngine implements PlayerEngine {

    /**
     * Up to this many failures are tolerated; the error handler aborts once mTimesFailed goes
     * above it.
     */
    private static final int ACCEPTABLE_FAIL_NUMBER = 2;
    /**
     * Window in milliseconds: a -1 error arriving more than this long after mLastFailTime restarts
     * the count at 1.
     */
    private static final long FAIL_TIME_FRAME = 1000;
    private InternalMediaPlayer mCurrentMediaPlayer;
    /**
     * Position in whole seconds, refreshed by mUpdateTimeTask each tick; it keeps its last value
     * after the player is released.
     */
    private int currSeconds = 0;
    /**
     * Created with the constructing thread's Looper, so the progress task runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Start of the current burst of -1 errors; it is only moved when a -1 error arrives outside
     * FAIL_TIME_FRAME.
     */
    private long mLastFailTime = 0;
    private PlayerEngineListener mPlayerEngineListener;
    private Playlist mPlaylist = null;
    private StreamProxy proxy;
    /**
     * Failure counter shared by every player this engine builds; only the -1 branch of the error
     * handler resets it.
     */
    private long mTimesFailed = 0;

    /**
     * Ticks once a second: it reports full buffering for local files, reports progress while
     * playing and stores currSeconds. It reposts itself as long as a listener is set, even with no
     * player, and play() removes a pending copy before posting a new one.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (mPlayerEngineListener != null) {
                if (mCurrentMediaPlayer != null) {
                    if (mCurrentMediaPlayer.playWithLocalFile) {
                        mPlayerEngineListener.onTrackBuffering(100);
                    }
                    if (null != mCurrentMediaPlayer && mCurrentMediaPlayer.isPlaying()) {
                        // Both values go from milliseconds to whole seconds by integer division,
                        // e.g. 65432 ms becomes 65.
                        mPlayerEngineListener.onTrackProgress(mCurrentMediaPlayer.getCurrentPosition()
                                / 1000, mCurrentMediaPlayer.getDuration() / 1000);
                    }
                    currSeconds = mCurrentMediaPlayer.getCurrentPosition() / 1000;
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Returns null when media is null, the URL is rejected, or setDataSource throws
     * IllegalArgumentException or IOException. IllegalStateException still returns the player.
     */
    private InternalMediaPlayer build(final MediaEntity media) {
        LogUtil.d("APP", "    InternalMediaPlayer.build begin.  :");
        InternalMediaPlayer result = null;
        if (media != null) {
            final InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();
            String path = media.url;
            LogUtil.i("build url:" + path);
            if ((path == null) || (path.length() == 0) || !path.toLowerCase().startsWith("http://")) {
                if (mPlayerEngineListener != null) {
                    mPlayerEngineListener.onTrackStreamError(R.string.error_play_fileinvalid);
                    mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
                }
                mediaPlayer.release();
                stop();
                return null;
            }

            // First local candidate is the id plus the URL file's extension from its last dot,
            // e.g. id 42 with "a.mp3" gives APP_DIR + "42.mp3", and "a" gives "42". The plain URL
            // file name is tried second.
            String fileName = FileUtils.getFileName(media.url);
            int dot = fileName.lastIndexOf(".");
            String localName = String.valueOf(media.id) + (dot < 0 ? "" : fileName.substring(dot, fileName.length()));
            File localFile = new File(StoryApplication.APP_DIR + localName);
            if (localFile.exists()) {
                path = localFile.getAbsolutePath();
                mediaPlayer.playWithLocalFile = true;
            } else {

                File urlFile = new File(StoryApplication.APP_DIR + fileName);
                if (urlFile.exists()) {    // 本地 搜索下
                    path = urlFile.getAbsolutePath();
                    LogUtil.d("APP", "play with local file:" + path);
                    mediaPlayer.playWithLocalFile = true;
                } else {
                    LogUtil.d("APP", "play with local file not exist.");
                    String host = StoryApplication.getInstance()
                            .getMediaServerHost();
                    if (media.url.toLowerCase().indexOf("http://story.example") >= 0) {
                        path = media.url.replace("story.example", host);
                    }
                    LogUtil.d("play:" + path);
                    if (useProxy() && FileUtils.isSDWriteable()) {
                        path = String.format("http://127.0.0.1:%d/%s",
                                getProxyPort(), path);
                    }
                    LogUtil.d("path:" + path);
                }
            }
            try {
                // All listeners are set before prepareAsync is called, so the prepared and error
                // callbacks already have handlers when preparation begins.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.media = media;
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        // Finishing a track advances the playlist, which either plays the next
                        // track or stops at the end.
                        next();
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        mediaPlayer.preparing = false;
                        LogUtil.i("############onPrepared");
                        // Starts only when this player's track is still the selected one and
                        // play() queued a start during preparation; the duration is stored in
                        // seconds on the entity first.
                        if ((mPlaylist.getSelectedTrack() == mediaPlayer.media) && mediaPlayer.playAfterPrepare) {
                            mediaPlayer.playAfterPrepare = false;
                            media.duration = mediaPlayer.getDuration() / 1000;
                            play();
                        }
                        if (mediaPlayer.playWithLocalFile) {
                            if (mPlayerEngineListener != null) {
                                mPlayerEngineListener.onTrackBuffering(100);
                            }
                        }
                    }
                });
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                    @Override
                    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                        if (mPlayerEngineListener != null) {
                            mPlayerEngineListener
                                    .onTrackBuffering(percent);
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                        LogUtil.w("APP", "PlayerEngineImpl fail, what (" + what + ") extra (" + extra + ")");
                        // A -1 error outside the window sets the count to 1 without stopping; the
                        // increment below leaves it at 2, and a second -1 error within
                        // FAIL_TIME_FRAME raises it to 3, which aborts.
                        if (what == -1) {
                            long now = System.currentTimeMillis();
                            if ((now - mLastFailTime) > FAIL_TIME_FRAME) {
                                mTimesFailed = 1;
                                mLastFailTime = now;
                                LogUtil.w("APP", "PlayerEngineImpl " + mTimesFailed + " fail within FAIL_TIME_FRAME");
                            }
                        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && null != proxy && proxy.isConnectionReset()) {
                            if (mPlayerEngineListener != null) {
                                mPlayerEngineListener.onTrackStreamError(R.string.error_HttpProxyErr);
                            }
                            stop();
                            setProxyServer(null);
                        } else if (what == -38 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                            if (mPlayerEngineListener != null) {
                                mPlayerEngineListener.onTrackStreamError(R.string.error_NetWorkErr);
                            }
                            stop();
                        } else {
                            if (mPlayerEngineListener != null) {
                                mPlayerEngineListener.onTrackStreamError(R.string.error_play_fail);
                            }
                            stop();
                        }
                        // Every branch reaches this increment, so errors that already stopped
                        // playback still count toward ACCEPTABLE_FAIL_NUMBER.
                        mTimesFailed++;
                        if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
                            LogUtil.w("APP", "PlayerEngineImpl too many fails, aborting playback");
                            if (mPlayerEngineListener != null) {
                                mPlayerEngineListener.onTrackStreamError(R.string.error_play_fail);
                            }
                            stop();
                        }
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener and advance to the next track.
                        return true;
                    }
                });

                LogUtil.i("APP", "Player [buffering] " + mediaPlayer.media.title);
                // preparing stays true until onPrepared, and play(), pause(), seekTo() and
                // isPlaying() all branch on it.
                mediaPlayer.preparing = true;
                mediaPlayer.prepareAsync();
                if (mPlayerEngineListener != null) {
                    mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
                }
            } catch (IllegalArgumentException e) {
                Utility.printStackTrace(e);
                e.printStackTrace();
                mediaPlayer.release();
                return result;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Utility.printStackTrace(e);
            } catch (IOException e) {
                e.printStackTrace();
                Utility.printStackTrace(e);
                mediaPlayer.release();
                return result;
            }
            result = mediaPlayer;
        }
        return result;
    }

    /**
     * Stops and releases the current player; the finally block clears the reference even if stop
     * or release throws. The progress task is left running.
     */
    private void cleanUp() {
        // clean up
        try {
            if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.isPlaying())
                mCurrentMediaPlayer.stop();
            if (mCurrentMediaPlayer != null)
                mCurrentMediaPlayer.release();
            mCurrentMediaPlayer = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mCurrentMediaPlayer = null;
        }
    }

    @Override
    public int getCurrSeconds() {
        return currSeconds;
    }

    /**
     * Get the current playlist.
     *
     * @return the current playlist.
     */
    public Playlist getPlaylist() {
        return mPlaylist;
    }

    @Override
    public int getProxyPort() {
        if (proxy != null) {
            return proxy.getPort();
        }
        return 0;
    }

    @Override
    public StreamProxy getProxyServer() {
        return proxy;
    }

    /**
     * Determine if the player is currently playing an audio. It would return false if the player service is currently preparing the a audio.
     *
     * @return true if the player is currently playing an audio.
     */
    public boolean isPlaying() {
        if (mCurrentMediaPlayer == null) {
            return false;
        }
        // A player counts as playing only after preparation finishes and MediaPlayer reports it
        // playing.
        return !mCurrentMediaPlayer.preparing && mCurrentMediaPlayer.isPlaying();
    }

    /**
     * True only while a player is playing and its source was a file found in the app directory.
     */
    public boolean isPlayingLocal() {
        if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.isPlaying()) {
            return mCurrentMediaPlayer.playWithLocalFile;
        }
        return false;
    }


    /**
     * Also runs on track completion; when selectNext moves past the end, the index is clamped to
     * the last track, an end-of-list error is reported and playback stops.
     */
    public void next() {
        mPlaylist.selectNext();
        if (mPlaylist.getSelectedIndex() >= mPlaylist.size()) {
            mPlaylist.select(mPlaylist.size() - 1);
            if (mPlayerEngineListener != null) {
                mPlayerEngineListener.onTrackStreamError(R.string.error_play_tolast);
            }
            stop();
        } else {
            // A different selected track makes play() release the old player and build a new one.
            play();
        }
    }

    /**
     * Initialize the player engine with a playlist.
     *
     * @param playlist The playlist that contains a list of track to play.
     */
    public void openPlaylist(final Playlist playlist) {
        // An empty playlist clears mPlaylist, after which play() builds nothing.
        if (!playlist.isEmpty()) {
            mPlaylist = playlist;
        } else {
            mPlaylist = null;
        }
    }

    public void pause() {

        // The play/pause button on the playing tab gets its play image and a true tag before any
        // player check, so this happens even with no player.
        AppConstants.tabPlaying.btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
        AppConstants.tabPlaying.btnPlayAndPause.setTag(true);
        if (mCurrentMediaPlayer != null) {
            System.out.println("^^^^^^^^^^^^^^^pause this.mCurrentMediaPlayer:" + mCurrentMediaPlayer);
            System.out.println("^^^^^^^^^^^^^^^pause this.this.mCurrentMediaPlayer.preparing:"
                    + mCurrentMediaPlayer.preparing);
            System.out.println("^^^^^^^^^^^^^^^pause this.mCurrentMediaPlayer.isPlaying():"
                    + mCurrentMediaPlayer.isPlaying());
        }
        // Pausing while preparing drops the queued start, so the track stays paused once prepared.
        if (mCurrentMediaPlayer != null) {
            if (!mCurrentMediaPlayer.preparing && mCurrentMediaPlayer.isPlaying()) {

                mCurrentMediaPlayer.pause();
                if (mPlayerEngineListener != null) {
                    mPlayerEngineListener.onTrackPause();
                }
            } else {
                // A preparing, or prepared but idle, player drops any pending start.
                mCurrentMediaPlayer.playAfterPrepare = false;
            }
        }
    }

    /**
     * The listener's onTrackStart result gates playback; it is called directly, so a listener must
     * already be set.
     */
    public void play() {
        LogUtil.i("mPlayerEngineListener.play..");
        if (mPlayerEngineListener.onTrackStart() && mPlaylist != null) {
            if (mCurrentMediaPlayer == null) {
                mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
            }
            // A player built for a track that is no longer selected is released and replaced by
            // one for the current selection.
            if ((mCurrentMediaPlayer != null) && (mCurrentMediaPlayer.media != mPlaylist
                    .getSelectedTrack())) {
                cleanUp();
                mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
            }
            if (mCurrentMediaPlayer != null) {
                if (null != proxy) {
                    proxy.setCurrMedia(mCurrentMediaPlayer.media);
                }
                // A prepared idle player starts now with the progress tick restarted. A preparing
                // one is flagged so onPrepared starts it; the first play() after build normally
                // takes this path because build leaves preparing true.
                if (!mCurrentMediaPlayer.preparing) {
                    if (!mCurrentMediaPlayer.isPlaying()) {
                        LogUtil.i("APP", "Player [playing] " + mCurrentMediaPlayer.media.title);
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        mHandler.postDelayed(mUpdateTimeTask, 1000);
                        LogUtil.i("mPlayerEngineListener.play.start");
                        mCurrentMediaPlayer.start();
                    }
                } else {
                    mCurrentMediaPlayer.playAfterPrepare = true;
                }
            }
        }
    }

    /**
     * When selectPrev moves before the first track, the index is clamped to 0, an error is
     * reported and playback stops; play() still runs afterwards, so the first track is built
     * again.
     */
    public void prev() {
        mPlaylist.selectPrev();
        if (mPlaylist.getSelectedIndex() < 0) {
            mPlaylist.select(0);
            if (mPlayerEngineListener != null) {
                mPlayerEngineListener.onTrackStreamError(R.string.error_play_tofirst);
            }
            stop();
        }
        play();
    }

    /**
     * Takes seconds and converts to milliseconds, e.g. 90 becomes 90000; it does nothing unless a
     * prepared player is playing, so seeking while paused has no effect.
     */
    public void seekTo(final int secs) {
        if (mCurrentMediaPlayer != null && !mCurrentMediaPlayer.preparing && mCurrentMediaPlayer.isPlaying()) {
            mCurrentMediaPlayer.seekTo(secs * 1000);
        }
    }

    public void setListener(final PlayerEngineListener l) {
        mPlayerEngineListener = l;
    }

    @Override
    public void setProxyServer(StreamProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void skipTo(int position) {
        LogUtil.i("dpe:skipTo:" + position + ",this.mPlaylist.size()=" + mPlaylist.size());
        LogUtil.i("dpe:skipTo:" + position + ",this.mPlayerEngineListener =" + mPlayerEngineListener);
        // An out-of-range position only reports an error and keeps the current track; a valid one
        // stops first, so play() builds a fresh player for the new selection.
        if ((position < 0) || (position >= mPlaylist.size())) {
            if (mPlayerEngineListener != null) {
                mPlayerEngineListener.onTrackStreamError(R.string.error_play_outofrange);
            }
            return;
        } else {
            stop();
            mPlaylist.select(position);
            play();
        }

    }

    public void stop() {
        // The player is released before listeners hear onTrackStop, so isPlaying() already returns
        // false for them.
        cleanUp();
        if (mPlayerEngineListener != null) {
            mPlayerEngineListener.onTrackStop();
        }
    }

    /**
     * build routes streams through the proxy only while it is set and running.
     */
    public boolean useProxy() {
        return proxy != null && proxy.isRunning();
    }

    /**
     * MediaPlayer carrying per-track state: the entity it was built for, whether a start is queued
     * for after preparation, whether its source is a local file, and whether prepareAsync is still
     * pending.
     */
    private class InternalMediaPlayer extends MediaPlayer {
        public MediaEntity media;
        public boolean playAfterPrepare = false;
        public boolean playWithLocalFile = false;
        public boolean preparing = false;
    }
}
