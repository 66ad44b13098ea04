package com.evviTro;

import android.widget.Toast;

// Tells the user that the track info could not be retrieved
final class TrackInfoErrorToast implements Runnable {

    final Audio556031 outer;


    TrackInfoErrorToast(Audio556031 audioplayer) {
        outer=audioplayer;

    }


    @Override
    public void run() {

        // The getting-track-info dialog is removed and a toast is shown instead of the track info
        // dialog.
        outer.removeDialog(Audio556031.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
