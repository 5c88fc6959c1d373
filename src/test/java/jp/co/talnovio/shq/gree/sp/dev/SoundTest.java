package jp.co.talnovio.shq.gree.sp.dev;

import static jp.co.talnovio.shq.gree.sp.dev.AppHost.players;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /** Sends control_sound and returns what its callback got. */
    private static String sound(MainActivity a, String type, String action, String more) {
        // more is pasted in after the callback field, so it must be empty or start with a comma;
        // values go into the JSON unescaped.
        AppHost.command(a, "control_sound", "{\"type\":\"" + type + "\",\"action\":\"" + action + "\",\"callback\":\"cb\"" + more + "}");
        return AppHost.lastUrl(a);
    }

    /**
     * Expected reply to any accepted request: result success with empty data.
     */
    private static final String SUCCESS = "javascript:cb({\"result\":\"success\",\"param\":{\"data\":{}}})";

    private static String fail(String message) {
        return "javascript:cb({\"result\":\"fail\",\"param\":{\"data\":{\"errorMessage\":\"" + message + "\"}}})";
    }

    private static ShadowMediaPlayer last() {
        // Needs at least one player; with none, get(-1) throws.
        return shadowOf(players.get(players.size() - 1));
    }

    @Test
    public void nativeSoundCommands() {
        MainActivity a = AppHost.start();
        // navigate returns true when the app took the URL itself rather than leaving it to the
        // WebView; play-bgm starts at once at the volume given.
        assertTrue(AppHost.navigate(a, "native://play-bgm?name=bgm&volume=0.5&is_looping=1"));
        ShadowMediaPlayer bgm = last();
        assertEquals(State.STARTED, bgm.getState());
        assertEquals(0.5f, bgm.getLeftVolume(), 0.001f);
        AppHost.navigate(a, "native://stop-bgm");
        // stop-bgm ends the player rather than pausing it, so its state is END.
        assertEquals(State.END, bgm.getState());

        AppHost.navigate(a, "native://play-se?name=se");
        // The SE manager's SoundPool is read by reflection through mSEManager.
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mSEManager"), "mSoundPool");
        int resId = a.getResources().getIdentifier("se", "raw", a.getPackageName());
        // Playing waits for loading: nothing plays until the shadow reports the resource loaded,
        // and then the waiting play happens.
        assertFalse(shadowOf(pool).wasResourcePlayed(resId));
        shadowOf(pool).notifyResourceLoaded(resId, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(resId));
    }

    @Test
    public void bgmPlaysFadesLoopsAndIsReplaced() {
        MainActivity a = AppHost.start();
        // volume 0.5, loop 2 and duration 1 second: the player starts at volume 0 and fades in,
        // about 0.25 after 500 ms and exactly 0.5 after 1100 ms.
        assertEquals(SUCCESS, sound(a, "BGM", "play", ",\"name\":\"bgm\",\"volume\":\"0.5\",\"loop\":\"2\",\"duration\":\"1\""));
        ShadowMediaPlayer first = last();
        assertEquals(State.STARTED, first.getState());
        assertEquals(0.0f, first.getLeftVolume(), 0.001f);
        AppHost.idleFor(500);
        assertEquals(0.25f, first.getLeftVolume(), 0.05f);
        AppHost.idleFor(600);
        assertEquals(0.5f, first.getLeftVolume(), 0.001f);

        // the same BGM again is left playing
        sound(a, "BGM", "play", ",\"name\":\"bgm\"");
        // Still one player: the same name while it plays makes nothing new.
        assertEquals(1, players.size());

        // two plays of one second: the second ends it, and the next request plays anew
        AppHost.idleFor(1000);
        // Two plays of a sound of about one second end about 2100 ms after the start, and the
        // player ends rather than repeating.
        assertEquals(State.END, first.getState());
        sound(a, "BGM", "play", ",\"name\":\"bgm\"");
        ShadowMediaPlayer second = last();
        // With no loop given, the player loops without end; with no volume or duration it plays at
        // full volume 1.0 with no fade-in.
        assertTrue(players.get(players.size() - 1).isLooping());
        assertEquals(1.0f, second.getLeftVolume(), 0.001f);

        // another BGM with a duration: the old one fades out, then stops
        assertEquals(SUCCESS, sound(a, "BGM", "play", ",\"name\":\"se\",\"duration\":\"1\""));
        ShadowMediaPlayer third = last();
        // Right after the switch the old BGM still runs, fading out over the duration, while the
        // new one has already started.
        assertEquals(State.STARTED, second.getState());
        AppHost.idleFor(1100);
        assertEquals(State.END, second.getState());
        assertEquals(State.STARTED, third.getState());

        // stop with a duration fades out, then stops
        sound(a, "BGM", "stop", ",\"duration\":\"1\"");
        AppHost.idleFor(500);
        // Halfway through the fade the player still runs; it ends after the duration, with volume
        // at 0.
        assertEquals(State.STARTED, third.getState());
        AppHost.idleFor(600);
        assertEquals(State.END, third.getState());
        assertEquals(0.0f, third.getLeftVolume(), 0.001f);
    }

    @Test
    public void seChannelsAndStop() {
        MainActivity a = AppHost.start();
        // Four SE plays fill the channels; the fifth fails without making a player, so the count
        // stays at 4.
        for (int i = 0; i < 4; i++) {
            assertEquals(SUCCESS, sound(a, "SE", "play", ",\"name\":\"se\",\"volume\":\"0.3\""));
        }
        assertEquals(fail("exceeded SE channels"), sound(a, "SE", "play", ",\"name\":\"se\""));
        assertEquals(4, players.size());
        // stop with type SE ends every SE player.
        sound(a, "SE", "stop", "");
        for (android.media.MediaPlayer se : players) {
            assertEquals(State.END, shadowOf(se).getState());
        }
        // a finished SE frees its channel
        sound(a, "SE", "play", ",\"name\":\"se\"");
        // The new SE ends by itself after about a second, and its end frees the channel, so four
        // more plays succeed.
        AppHost.idleFor(1100);
        assertEquals(State.END, last().getState());
        for (int i = 0; i < 4; i++) {
            assertEquals(SUCCESS, sound(a, "SE", "play", ",\"name\":\"se\""));
        }
    }

    @Test
    public void soundErrors() {
        MainActivity a = AppHost.start();
        // Out-of-range values are refused: volume 1.5, loop -2 and duration -1.
        assertEquals(fail("invalid parameter"), sound(a, "BGM", "play", ",\"name\":\"bgm\",\"volume\":\"1.5\""));
        assertEquals(fail("invalid parameter"), sound(a, "BGM", "play", ",\"name\":\"bgm\",\"loop\":\"-2\""));
        assertEquals(fail("invalid parameter"), sound(a, "BGM", "play", ",\"name\":\"bgm\",\"duration\":\"-1\""));
        // A name with a path part gives the pattern message, not file not found; a name with no
        // raw resource gives file not found.
        assertEquals(fail("invalid file name pattern"), sound(a, "BGM", "play", ",\"name\":\"../bgm\""));
        assertEquals(fail("file not found"), sound(a, "SE", "play", ",\"name\":\"nosuch\""));
        // Unknown actions for either type and an unknown type all give invalid parameter.
        assertEquals(fail("invalid parameter"), sound(a, "BGM", "jump", ""));
        assertEquals(fail("invalid parameter"), sound(a, "SE", "jump", ""));
        assertEquals(fail("invalid parameter"), sound(a, "VOICE", "play", ",\"name\":\"bgm\""));
        // an invalid request leaves no sound behind: the next play starts anew
        assertEquals(SUCCESS, sound(a, "BGM", "play", ",\"name\":\"bgm\""));
    }

    @Test
    public void backgroundFadesOutAndPausesThenResumes() {
        ActivityController<MainActivity> c = AppHost.startSignedIn(new Intent(Intent.ACTION_MAIN));
        MainActivity a = c.get();
        // One BGM from control_sound at 0.8 and one from play-bgm, so both kinds are checked
        // through pause and resume.
        sound(a, "BGM", "play", ",\"name\":\"bgm\",\"volume\":\"0.8\"");
        ShadowMediaPlayer bgm = last();
        AppHost.navigate(a, "native://play-bgm?name=bgm&volume=1&is_looping=1");
        ShadowMediaPlayer native_ = last();

        // On pause the play-bgm player pauses at once, while the control_sound BGM first fades out
        // for about a second and only then pauses.
        c.pause();
        AppHost.idle();
        assertEquals(State.PAUSED, native_.getState());
        assertEquals(State.STARTED, bgm.getState());
        AppHost.idleFor(1100);
        assertEquals(State.PAUSED, bgm.getState());

        // Resume restarts both at once and fades the control_sound BGM back up to its volume of
        // 0.8.
        c.resume();
        AppHost.idle();
        assertEquals(State.STARTED, native_.getState());
        assertEquals(State.STARTED, bgm.getState());
        AppHost.idleFor(1100);
        assertEquals(0.8f, bgm.getLeftVolume(), 0.001f);

        // not while the screen is locked
        c.pause();
        AppHost.idleFor(1100);
        KeyguardManager keyguard = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is set between pause and resume, so it is in place when resume decides whether
        // to restart the BGM.
        shadowOf(keyguard).setKeyguardLocked(true);
        c.resume();
        AppHost.idleFor(1100);
        assertEquals(State.PAUSED, bgm.getState());
    }

    @Test
    public void pauseBeforeTheSoundThreadIsReady() {
        ActivityController<MainActivity> c = AppHost.startSignedIn(new Intent(Intent.ACTION_MAIN));
        AppHost.navigate(c.get(), "native://play-bgm?name=bgm&volume=1&is_looping=1");
        // the BGM thread has not made its handler yet
        ReflectionHelpers.setField(c.get(), "soundBgmEventHandler", null);
        c.pause();
        assertEquals(State.PAUSED, last().getState());
    }

    @Test
    public void destroyReleasesSoundsAndEndsTheirThreads() throws InterruptedException {
        ActivityController<MainActivity> c = AppHost.startSignedIn(new Intent(Intent.ACTION_MAIN));
        MainActivity a = c.get();
        // a BGM stopping with a fade-out, which the activity no longer holds, and one playing
        sound(a, "BGM", "play", ",\"name\":\"bgm\"");
        sound(a, "BGM", "stop", ",\"duration\":\"1\"");
        sound(a, "BGM", "play", ",\"name\":\"bgm\"");
        sound(a, "SE", "play", ",\"name\":\"se\"");
        // The sound threads are found through their handlers' loopers, so the test can wait for
        // them to end after destroy.
        Thread bgmThread = ((Handler) ReflectionHelpers.getField(a, "soundBgmEventHandler")).getLooper().getThread();
        Thread seThread = ((Handler) ReflectionHelpers.getField(a, "soundSeEventHandler")).getLooper().getThread();
        c.pause().stop().destroy();
        // Each join waits at most five seconds. Both threads ending, and every player in END,
        // including the one that was fading out, shows that destroy ends the loopers and releases
        // all players.
        bgmThread.join(5000);
        seThread.join(5000);
        assertFalse(bgmThread.isAlive() || seThread.isAlive());
        for (android.media.MediaPlayer player : players) {
            assertEquals(State.END, shadowOf(player).getState());
        }
    }
}
