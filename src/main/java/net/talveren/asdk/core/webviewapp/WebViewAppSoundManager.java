/*
 * Wraps one MediaPlayer built from a raw resource and adds a loop counter, stored volumes and
 * timed fades. Fades step the volume with a Runnable that reschedules itself on a Handler bound to
 * the creating thread's looper, or to the main looper when that thread has none. During a
 * fade-out, soundStop and soundPause are parked and run when the fade ends; a new fade, a resume
 * or a release cancels both the fade and the parked call. A per-thread set keeps each manager
 * reachable until completion, stop or releaseAll frees its player.
 */
package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays one raw sound resource with a loop count, a volume and fades. Fades run on the thread that
 * made the manager; a stop or pause asked for during a fade-out waits until the fade-out has ended.
 */
public class WebViewAppSoundManager {
    private static final long FADE_STEP_MS = 50;

    /** Each thread's managers that are not yet released, a fading one its caller has dropped included. */
    private static final ThreadLocal<Set<WebViewAppSoundManager>> sLive = new ThreadLocal<Set<WebViewAppSoundManager>>() {
        @Override
        protected Set<WebViewAppSoundManager> initialValue() {
            return new HashSet<WebViewAppSoundManager>();
        }
    };

    /**
     * Captured at construction, so release removes the manager from the set of the thread that
     * made it, even when release is called from another thread.
     */
    private final Set<WebViewAppSoundManager> mLive = sLive.get();
    private final String mFileName;
    private final Handler mHandler;
    private MediaPlayer mMediaPlayer;

    /** Plays left; -1 plays until stopped. */
    private int mLoopCount = 1;
    private float mLeftVolume = 1.0f;
    private float mRightVolume = 1.0f;
    private float mFadeInDuration = 0.0f;
    private float mFadeOutDuration = 0.0f;
    private float mFadeInTargetLeft = 1.0f;
    private float mFadeInTargetRight = 1.0f;

    private Runnable mFade = null;
    private boolean mFadingOut = false;
    private Runnable mAfterFadeOut = null;

    public WebViewAppSoundManager(Context context, int resId, String fileName) {
        mFileName = fileName;
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        mMediaPlayer = MediaPlayer.create(context, resId);
        // MediaPlayer.create returns null on failure; such a manager never joins the live set, and
        // every player call below does nothing.
        if (mMediaPlayer != null) {
            mLive.add(this);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Example: with a loop count of 3, completion drops the count to 2 and then to
                    // 1, restarting each time, and the third completion releases, so the sound
                    // plays three times; 0 or 1 release after one play.
                    if (mLoopCount > 1) {
                        mLoopCount--;
                        mp.seekTo(0);
                        mp.start();
                    } else {
                        release();
                    }
                }
            });
        }
    }

    /** The player, or null once the sound has finished or was stopped. */
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public String getCurrentPlayingFileName() {
        return mFileName;
    }

    public void setLoopCount(int count) {
        mLoopCount = count;
        if (mMediaPlayer != null) {
            // Only -1 turns on the player's own looping, and a looping MediaPlayer does not report
            // completion; positive counts are played out by the completion listener instead.
            mMediaPlayer.setLooping(count == -1);
        }
    }

    public void soundSetVolume(float left, float right) {
        mLeftVolume = left;
        mRightVolume = right;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left, right);
        }
    }

    public float getCurrentLeftVolume() {
        return mLeftVolume;
    }

    public float getCurrentRightVolume() {
        return mRightVolume;
    }

    public void soundPlay() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public void soundPause() {
        // A pause during a fade-out is deferred; a later stop or pause replaces the parked call,
        // so only the last one runs.
        if (mFadingOut) {
            mAfterFadeOut = new Runnable() {
                @Override
                public void run() {
                    soundPause();
                }
            };
        } else if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void soundResume() {
        // Resuming cancels a running fade and drops any parked stop or pause, leaving the volume
        // wherever the fade had brought it.
        cancelFade();
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    public void soundStop() {
        if (mFadingOut) {
            mAfterFadeOut = new Runnable() {
                @Override
                public void run() {
                    soundStop();
                }
            };
        } else if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            release();
        }
    }

    public void setFadeInDuration(float seconds) {
        mFadeInDuration = seconds;
    }

    public void soundSetFadeInTargetVolume(float left, float right) {
        mFadeInTargetLeft = left;
        mFadeInTargetRight = right;
    }

    /** Fades from the current volume up to the target volume over the fade-in duration. */
    public void soundFadeIn() {
        cancelFade();
        fade(mFadeInTargetLeft, mFadeInTargetRight, mFadeInDuration);
    }

    public void setFadeOutDuration(float seconds) {
        mFadeOutDuration = seconds;
    }

    /** Fades from the current volume down to silence over the fade-out duration. */
    public void soundFadeOut() {
        cancelFade();
        // The flag is set before fade runs, because a zero or negative duration finishes the fade
        // synchronously, and fadeEnded clears the flag again before this method returns.
        mFadingOut = true;
        fade(0.0f, 0.0f, mFadeOutDuration);
    }

    private void fade(final float toLeft, final float toRight, float seconds) {
        final float fromLeft = mLeftVolume;
        final float fromRight = mRightVolume;
        final long start = SystemClock.uptimeMillis();
        // Example: fading from 1.0 to 0.0 over 0.5 s gives durationMs 500; a step at 250 ms sets
        // 0.5, and with steps every 50 ms, t reaches 1 after about ten posts, which ends the fade.
        final long durationMs = (long) (seconds * 1000);
        mFade = new Runnable() {
            @Override
            public void run() {
                // t is the elapsed fraction capped at 1, so a late step never overshoots the
                // target volume.
                float t = durationMs <= 0 ? 1.0f : Math.min(1.0f, (SystemClock.uptimeMillis() - start) / (float) durationMs);
                soundSetVolume(fromLeft + (toLeft - fromLeft) * t, fromRight + (toRight - fromRight) * t);
                if (t < 1.0f) {
                    mHandler.postDelayed(this, FADE_STEP_MS);
                } else {
                    fadeEnded();
                }
            }
        };
        mFade.run();
    }

    private void fadeEnded() {
        mFade = null;
        mFadingOut = false;
        // The parked call is taken and cleared first, and mFadingOut is already false, so
        // soundStop or soundPause acts at once instead of parking itself again.
        Runnable after = mAfterFadeOut;
        mAfterFadeOut = null;
        if (after != null) {
            after.run();
        }
    }

    private void cancelFade() {
        if (mFade != null) {
            mHandler.removeCallbacks(mFade);
            mFade = null;
        }
        mFadingOut = false;
        mAfterFadeOut = null;
    }

    /** Stops every sound made on this thread at once, fade-outs included, and frees their players. */
    public static void releaseAll() {
        // Iterates over a copy because release removes each manager from the same set; only
        // managers built on the calling thread are reached.
        for (WebViewAppSoundManager manager : new ArrayList<WebViewAppSoundManager>(sLive.get())) {
            manager.release();
        }
    }

    private void release() {
        // Cancelling first removes queued fade steps and any parked call, so nothing more runs for
        // this manager once its player is freed.
        cancelFade();
        mLive.remove(this);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
