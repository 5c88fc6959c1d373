/*
 * Plays short sound effects from raw resources through a SoundPool, loading each file on first
 * use. play(String) either plays a sound that is already loaded or starts a load and marks the
 * sound to play. SoundPool then calls onLoadComplete, which moves the entry from the loading map
 * into the filename map and plays it if marked. pause and resume only toggle a mute flag, so
 * sounds requested while paused are dropped, not queued. release frees the pool for good.
 */
package jp.co.talnovio.shq.gree.sp.dev;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

/**
 * 効果音を管理するマネージャ
 */
public class SEManager implements SoundPool.OnLoadCompleteListener {

    private static final String TAG = "SEManager";

    private Context mContext = null;

    private SoundPool mSoundPool = null;

    /**
     * Set by pause() and checked in play(int), so loads still complete while muted but make no
     * sound.
     */
    private boolean mMuted = false;

    private class LoadedSound {

        /**
         * Set when play was requested before loading finished, so onLoadComplete plays the sound
         * once it is ready.
         */
        public boolean isPlay = false;
        public int soundId;
        public String filename;

        public LoadedSound(int soundId, String filename) {
            this.soundId = soundId;
            this.filename = filename;
        }
    }

    // load 時に状態を管理される、soundId -> LoadedSound
    private HashMap<Integer, LoadedSound> mLoadingSoundsBySoundId;
    // load済の効果音を保持する、filename -> soundId
    private HashMap<String, Integer> mLoadedSoundsByFilename;

    /**
     * コンストラクタ
     */
    public SEManager(Context context) {
        mLoadingSoundsBySoundId = new HashMap<Integer, LoadedSound>();
        mLoadedSoundsByFilename = new HashMap<String, Integer>();

        mContext = context;

        // Up to 10 sounds can play at the same time, on the music stream.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // Registering this object means onLoadComplete runs for each load started in load().
        mSoundPool.setOnLoadCompleteListener(this);
    }

    /**
     * 効果音を load します
     * @param filename 効果音のファイル名
     * @return 0:すでにload済, それ以外: 未load時にloadした場合のsoundId
     */
    public int load(String filename) {
        int soundId = 0;
        if (mLoadedSoundsByFilename.containsKey(filename)) {
            // すでにloadされている場合
        } else {
            // resourcesからid取得
            int resId = mContext.getResources().getIdentifier(
                    filename,
                    "raw",
                    mContext.getApplicationContext().getPackageName());

            // load
            soundId = mSoundPool.load(mContext.getApplicationContext(), resId, 1);

            // Keyed by the id SoundPool returns, which is the sampleId later passed to
            // onLoadComplete.
            LoadedSound sound = new LoadedSound(soundId, filename);
            mLoadingSoundsBySoundId.put(soundId, sound);
        }

        return soundId;
    }

    /**
     * 効果音を再生する
     * @param filename 効果音のファイル名
     */
    public void play(String filename) {
        if (mLoadedSoundsByFilename.containsKey(filename)) {
            // すでにloadされている場合、そのまま再生
            int soundId = mLoadedSoundsByFilename.get(filename);
            play(soundId);
        } else {
            // loadされていない場合
            int soundId = load(filename);
            // Finds the entry that load just registered under the returned id, so the play request
            // can be attached to it.
            LoadedSound sound = mLoadingSoundsBySoundId.get(soundId);

            // load完了時に再生するよう設定する
            sound.isPlay = true;
        }
    }

    /**
     * すでにロード済の効果音を再生する
     * @param soundId すでにロード済の効果音のid
     */
    public void play(int soundId) {
        Log.d(TAG, "play soundId=" + soundId);

        if (!mMuted) {
            AudioManager manager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            // 呼ばれている間のボリュームを使うようにする
            int currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // Example: a current volume of 6 out of a maximum of 15 gives 0.4 on both channels, so
            // effects follow the device's music volume.
            float volume = (float)currentVolume / (float)maxVolume;

            // The arguments after the two volumes are priority 0, no looping and normal playback
            // rate 1.0.
            mSoundPool.play(soundId, volume, volume, 0, 0, 1.0f);
        }

    }

    public void pause() {
        mMuted = true;
    }

    public void resume() {
        mMuted = false;
    }

    /**
     * 効果音を解放する
     */
    public void release() {
        mSoundPool.release();
    }

    /**
     * load完了時に呼ばれる
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int result) {
        Log.d(TAG, "onLoadComplete sampleId=" + sampleId + " status=" + result);

        // The entry must have been registered by load; its filename becomes the key for later
        // direct plays.
        LoadedSound sound = mLoadingSoundsBySoundId.get(sampleId);

        // Moving the id from the loading map to the filename map is what lets later play(String)
        // calls skip loading.
        mLoadingSoundsBySoundId.remove(sampleId);
        mLoadedSoundsByFilename.put(sound.filename, sampleId);

        if (sound.isPlay) {
            play(sampleId);
        }

    }

}
