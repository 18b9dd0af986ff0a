/*
 * Gives audible and tactile feedback for a scan. updatePrefs decides from the ringer mode whether
 * the beep may play and creates the player the first time it is needed. playBeepSoundAndVibrate
 * then plays the beep and vibrates as configured, and close frees the player.
 */
package galvabex.assit;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.melbevio.xpressentry.R;

/**
 * Plays the beep (res/raw/beep) and vibrates when a scan is taken, as chosen at construction.
 */
public final class BeepManager {

    private static final long VIBRATE_DURATION = 200L;

    private final Activity activity;
    private final boolean beepEnabled;
    private final boolean vibrateEnabled;
    private MediaPlayer mediaPlayer;
    /**
     * Stays false until updatePrefs runs, so no beep plays before it has been called.
     */
    private boolean playBeep;

    public BeepManager(Activity activity, boolean beepEnabled, boolean vibrateEnabled) {
        this.activity = activity;
        this.beepEnabled = beepEnabled;
        this.vibrateEnabled = vibrateEnabled;
    }

    /**
     * The beep is only played while the ringer is in normal mode.
     */
    public synchronized void updatePrefs() {
        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        playBeep = beepEnabled && audioService != null
                && audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        if (playBeep && mediaPlayer == null) {
            // The volume keys then adjust the music stream that the beep plays on.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            // Rewinds the player so that a repeated scan plays the whole beep again.
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }

    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Cleared so that a later updatePrefs creates a fresh player.
            mediaPlayer = null;
        }
    }
}
