/*
 * Closes the get-track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.evviTro;

import android.widget.Toast;

final class Audio556032$19 implements Runnable {

    final Audio556032 outer;

    Audio556032$19(Audio556032 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio556032.DIALOG_GET_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
