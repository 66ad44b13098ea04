package com.evviTro;

import android.widget.Toast;

final class Audio556032$19 implements Runnable {

    final Audio556032 this$0;

    Audio556032$19(Audio556032 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is closed first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
