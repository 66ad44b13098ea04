package com.evviTro;

import android.widget.Toast;

final class Audio556031$19 implements Runnable
{
    final Audio556031 outer;

    Audio556031$19(Audio556031 outer)
    {
        this.outer = outer;
    }

	@Override
	public final void run()
	{
		// The getting-track-info dialog is dismissed and a long toast is shown instead of the
		// track info dialog.
		outer.removeDialog(Audio556031.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
