package com.evviTro;

import android.widget.Toast;

final class Audio556029$19 implements Runnable
{
    final Audio556029 outer;

    Audio556029$19(Audio556029 outer)
    {
        this.outer = outer;
    }

	@Override
	public final void run()
	{
		// The getting-track-info dialog is dismissed and a long toast is shown instead of the
		// track info dialog.
		outer.removeDialog(Audio556029.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
