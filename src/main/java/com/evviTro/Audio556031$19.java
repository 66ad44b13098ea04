package com.evviTro;

import android.widget.Toast;

final class Audio556031$19 implements Runnable
{
    final Audio556031 this$0;

    Audio556031$19(Audio556031 paramAudio)
    {
        this$0 = paramAudio;
    }

	@Override
	public final void run()
	{
		// Dialog 3 is dismissed and a long toast is shown instead of dialog 2.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
