/*
 * Eager singleton holding one shared MediaPlayer that both play methods reuse. Each play call
 * passes through buildMediaPlayer, which stops and resets any current player, so a new sound
 * replaces one already playing. close releases the player, and the next play call then builds a
 * fresh one.
 */
package com.melbevio.xpressentry.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.Closeable;
import java.io.IOException;

public class MediaPlayerUtils implements Closeable
{
    private static final MediaPlayerUtils ourInstance = new MediaPlayerUtils();
    MediaPlayer mediaPlayer;

    public static MediaPlayerUtils getInstance()
    {
        return ourInstance;
    }

    private MediaPlayerUtils() {
    }


    // method to play sound from resources
    public void playSound(Context c, int rid)
    {
        // Reuses the shared player after stop and reset, or creates one if none exists.
        mediaPlayer = buildMediaPlayer(c);
        // try-with-resources closes the descriptor once prepare has run. The offset and length
        // select just this raw resource's slice of the descriptor.
        try (AssetFileDescriptor afd = c.getResources().openRawResourceFd(rid))
        {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
        }
        catch (final IOException e)
        {
            // On failure the player is released and the field cleared, so start is skipped and the
            // next call creates a new player.
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    public void playBase64Sound(Context c, String soundString)
    {
        mediaPlayer = buildMediaPlayer(c);
        try
        {
            // Callers pass bare base64; this prefix turns it into an AMR data URI for
            // setDataSource.
            soundString = "data:audio/amr;base64," + soundString;
            mediaPlayer.setDataSource(soundString);
            mediaPlayer.prepare();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaPlayer != null)
            mediaPlayer.start();
    }


    private MediaPlayer buildMediaPlayer(final Context c)
    {
        // reset returns an existing player to its idle state so that setDataSource may be called
        // again.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        else
        {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        mediaPlayer.setLooping(false);
        return mediaPlayer;
    }

    @Override
    public synchronized void close()
    {
        // Leaves the field null, so a later play call builds a new player rather than touching the
        // released one.
        if (mediaPlayer != null)
        {
            mediaPlayer.release(); // free the memory
            mediaPlayer = null; // set mediaPlayer to null
        }
    }
}
