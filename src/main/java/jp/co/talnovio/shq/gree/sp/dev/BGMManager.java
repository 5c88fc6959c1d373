/*
 * Plays one raw resource at a time as background music through a single MediaPlayer that play
 * replaces and stop releases. The pause flag records whether this manager paused the track, so
 * resume restarts only what pause halted, and stop clears that flag.
 */
package jp.co.talnovio.shq.gree.sp.dev;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * BGM を管理するマネージャ (res/raw のファイルを1曲ずつ再生する)
 */
public class BGMManager {

    private static final String TAG = "BGMManager";

    private Context mContext = null;

    private MediaPlayer mMediaPlayer = null;

    private boolean mPaused = false;

    public BGMManager(Context context) {
        mContext = context;
    }

    /**
     * BGM を再生する(再生中の BGM は止める)
     * @param filename res/raw のファイル名
     */
    public void play(String filename, float volume, boolean looping) {
        // Releasing the previous player first keeps at most one track alive, even when the lookup
        // below then fails and nothing new starts.
        stop();

        int resId = mContext.getResources().getIdentifier(
                filename,
                "raw",
                mContext.getApplicationContext().getPackageName());
        // getIdentifier returns 0 for a name with no raw resource, so the method returns with no
        // player and nothing playing.
        if (resId == 0) {
            Log.w(TAG, "no sound named " + filename);
            return;
        }
        mMediaPlayer = MediaPlayer.create(mContext.getApplicationContext(), resId);
        if (mMediaPlayer == null) {
            Log.w(TAG, "cannot play " + filename);
            return;
        }
        mMediaPlayer.setLooping(looping);
        mMediaPlayer.setVolume(volume, volume);
        mMediaPlayer.start();
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPaused = false;
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPaused = true;
        }
    }

    public void resume() {
        // A track that ended on its own is not playing when pause runs, so the flag stays false
        // and resume leaves it stopped.
        if (mMediaPlayer != null && mPaused) {
            mMediaPlayer.start();
        }
        mPaused = false;
    }
}
