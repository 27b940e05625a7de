package com.wellevex.judikacintakarenacinta;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a Toast telling the user that the track info could not be
 * fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    /**
     * The activity that the track info dialog belongs to.
     */
    final Audio audio;

    /**
     * Instantiates a new TrackInfoErrorRunnable bound to a selected Audio.
     */
    TrackInfoErrorRunnable(Audio audio) {
        this.audio = audio;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run()
    {
        this.audio.removeDialog(3);

        // On this path the track fields stay unchanged and no track info dialog is created.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
