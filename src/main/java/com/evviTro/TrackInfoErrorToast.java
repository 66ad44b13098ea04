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

        // Dialog 3 is removed and a toast is shown instead of dialog 2.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
