package com.evviTro;

import android.widget.Toast;

final class Audioplayer_1589232525_c21ed95304$19
	implements Runnable
{
	final Audio556031 outer;
	
	Audioplayer_1589232525_c21ed95304$19(Audio556031 outerClass)
	{ outer = outerClass; }

	/**
	 * Removes the loading dialog and shows a long toast in place of the edit dialog.
	 */
	@Override
	public void run()
	{
		outer.removeDialog(Audio556031.DIALOG_GETTING_TRACK_INFO);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
							.show();
	}
}
